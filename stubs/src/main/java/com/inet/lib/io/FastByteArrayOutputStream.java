// Stand-in for the reporting engine's I/O helpers: a byte array output stream.
package com.inet.lib.io;

import java.io.ByteArrayOutputStream;

public class FastByteArrayOutputStream extends ByteArrayOutputStream {
}

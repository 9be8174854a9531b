package obvatia.util;

import obvatia.dto.DTOCode;
import obvatia.exceptions.ServerArchipelException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encodes values stored in configuration files and tables ("{AES}" + Base64 of IV and AES/GCM
 * cipher text). It only keeps a value out of plain sight in the file; the key is part of the code.
 */
public final class EncryptionUtils {
    private static final String PREFIX = "{AES}";
    /**
     * Every stored "{AES}" value depends on these bytes: changing them makes existing values
     * undecryptable. AES needs 16, 24 or 32 bytes.
     */
    private static final SecretKeySpec KEY =
            new SecretKeySpec("obvatia.rs.file1".getBytes(StandardCharsets.US_ASCII), "AES");
    private static final SecureRandom RANDOM = new SecureRandom();

    private EncryptionUtils() {
    }

    private static boolean isEncrypted(String value) {
        return value != null && value.startsWith(PREFIX);
    }

    private static String encrypt(String plain) throws GeneralSecurityException {
        // GCM needs a fresh IV for each encryption under the same key; decryption reads back
        // exactly 12 bytes.
        byte[] iv = new byte[12];
        RANDOM.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        // A 128-bit tag adds 16 bytes, and decryption rejects any altered value.
        cipher.init(Cipher.ENCRYPT_MODE, KEY, new GCMParameterSpec(128, iv));
        byte[] body = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
        // Layout is IV then cipher text with tag, e.g. a 5-byte value gives 12 + 5 + 16 = 33
        // bytes, 44 Base64 characters after the prefix.
        byte[] all = new byte[iv.length + body.length];
        System.arraycopy(iv, 0, all, 0, iv.length);
        System.arraycopy(body, 0, all, iv.length, body.length);
        return PREFIX + Base64.getEncoder().encodeToString(all);
    }

    /** The value to write for a property that is still plain text, or null when nothing is to do. */
    public static DTOCode getEncryptionDTO(String name, String value) {
        // Null or already prefixed values need no writing, so a second run changes nothing.
        if (value == null || isEncrypted(value)) {
            return null;
        }
        try {
            return new DTOCode(name, encrypt(value));
        } catch (GeneralSecurityException e) {
            // On failure the property stays plain text.
            ExceptionHandler.handleWithLogOnly(e, "Cannot encrypt " + name);
            return null;
        }
    }

    /** A value that is not encrypted (yet) is returned as it is. */
    public static String getDecryptedPropertyValue(String name, String value) throws ServerArchipelException {
        // Plain values pass through so files not yet encrypted still work; null returns null.
        if (!isEncrypted(value)) {
            return value;
        }
        try {
            // Bad Base64 is an IllegalArgumentException, caught with the cipher errors below.
            byte[] all = Base64.getDecoder().decode(value.substring(PREFIX.length()));
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // Must match encrypt: the first 12 bytes are the IV, and the tag is 128 bits.
            cipher.init(Cipher.DECRYPT_MODE, KEY, new GCMParameterSpec(128, all, 0, 12));
            // A decoded value shorter than 12 bytes also throws IllegalArgumentException, which
            // ends as ServerArchipelException.
            return new String(cipher.doFinal(all, 12, all.length - 12), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new ServerArchipelException("Cannot decrypt " + name + ": " + e.getMessage());
        }
    }

    /** Replaces each line starting with a key of the map (e.g. "DBPassword=") by key + description. */
    public static void encryptPropertiesInFile(Map<String, DTOCode> changed, String filePath) {
        Path path = Path.of(filePath);
        try {
            // ISO 8859-1 is the encoding Properties.load(InputStream) uses, so unchanged lines
            // keep every byte. A trimmed line matches when it starts with a key, the first entry
            // in map order wins, and a replaced line loses its leading blanks.
            List<String> lines = Files.readAllLines(path, StandardCharsets.ISO_8859_1).stream()
                    .map(line -> changed.entrySet().stream().filter(e -> line.trim().startsWith(e.getKey()))
                            .map(e -> e.getKey() + e.getValue().getDescription()).findFirst().orElse(line))
                    .toList();
            // Reading finishes before writing starts, so a read error leaves the file untouched;
            // lines are rewritten with the platform line separator.
            Files.write(path, lines, StandardCharsets.ISO_8859_1);
        } catch (IOException e) {
            ExceptionHandler.handleWithLogOnly(e, "Cannot write the encrypted properties to " + filePath);
        }
    }
}

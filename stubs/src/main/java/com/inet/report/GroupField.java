// Stand-in for the reporting engine's API: a group field of a report.
package com.inet.report;

public class GroupField {
}

/* Stand-in for the platform: the file has been checked against the template. */
package kd.hr.impt.common.plugin;

public class AfterTemplateValidateEventArgs extends HRImportEventArgs {
}

/* Stand-in for the host platform: a link shown in a message box. */
package kd.bos.form;

public class MessageBoxLink {
}

/* Stand-in for the host platform: the buttons a confirm shows. */
package kd.bos.form;

public enum MessageBoxOptions {
    None, OK, OKCancel, YesNo, YesNoCancel
}

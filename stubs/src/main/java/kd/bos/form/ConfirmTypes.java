/* Stand-in for the host platform: the kinds of confirm boxes. */
package kd.bos.form;

public enum ConfirmTypes {
    Default, Save, Delete, Wait, Warn
}

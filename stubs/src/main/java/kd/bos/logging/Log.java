/* Stand-in for the host platform: a logger (the plug-ins here keep one but write nothing to it). */
package kd.bos.logging;

public interface Log {
}

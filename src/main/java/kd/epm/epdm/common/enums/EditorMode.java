/*
 * Three editor states with no data; callers branch on the constant itself.
 */
package kd.epm.epdm.common.enums;

/**
 * Modes of a resource editor.
 */
public enum EditorMode {
    NEW, UPDATE, VIEW
}

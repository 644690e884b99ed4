/*
 * Reuses ActivityRecite under a separate class name without changing any behavior.
 */
package com.bradedex.zzplay.ui;

public class ActivityReciteT2 extends ActivityRecite {
}

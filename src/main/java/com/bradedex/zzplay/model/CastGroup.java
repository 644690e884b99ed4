/*
 * Holds a titled, subtitled group of cast entries as three public fields.
 */
package com.bradedex.zzplay.model;

import java.util.List;

public class CastGroup {
    public String title;
    public String subtitle;
    public List<CastInfo> casts;
}

/*
 * Declares a subclass of ActivityComplexChallenge that adds no members of its own.
 */
package com.bradedex.zzplay.ui;

public class ActivityComplexChallengeT2 extends ActivityComplexChallenge {
}

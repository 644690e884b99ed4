/*
 * Opens ActivityStageFinish unchanged under a separate activity class.
 */
package com.bradedex.zzplay.ui;

public class ActivityStageFinishT2 extends ActivityStageFinish{

}

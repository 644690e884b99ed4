/*
 * Opens the fail screen unchanged under a separate activity class.
 */
package com.bradedex.zzplay.ui;

public class ActivityStageFinishFailT2 extends ActivityStageFinishFail{

}

/*
 * Claims one kind of reward on a worker thread, then on the main thread either announces the
 * server result or credits points locally, reporting both through EventBus. The caller sets the
 * public id fields its task type needs, then executes with params[0] as the type (0 to 9) and, for
 * types 7 and 8, params[1] as the challenge id. doInBackground calls the matching presenter claim,
 * retries it once when ErrorMessages reports code 2, and leaves the type, resultCode and offline
 * flag in fields that onPostExecute reads. Guest sessions skip the network and credit points with
 * addStoredPoint instead.
 */
package com.bradedex.player.tool;

import android.os.AsyncTask;

import app.network.AppHelper;
import app.network.ErrorMessages;
import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.ui.event.EventModels;
import de.greenrobot.event.EventBus;

public class SyncTask extends AsyncTask<Integer, String, Boolean> {
    /**
     * Inputs set by the caller before execute(). stageId and levelId feed types 1 and 4, and
     * groupId and subId feed types 2 and 4.
     */
    public int stageId;
    public int levelId;
    public int groupId;
    public int subId;
    public int challengeId;
    public int taskType;
    /**
     * Taken from the presenter's out array, or from getPendingPoint() for type 9. It stays 0 for
     * guests, for unknown types and for a type 7 or 8 call without a second parameter.
     */
    public int resultCode = 0;

    /**
     * Set only when the network check fails. onPostExecute treats it like error code 23 and falls
     * back to local points.
     */
    protected boolean failed = false;

    @Override
    protected Boolean doInBackground(final Integer... params) {
        // params[0] must be present and non-null, or this throws. taskType is saved before the
        // guest and network checks so that onPostExecute can branch on it on every path.
        final int taskCode = params[0].intValue();
        this.taskType = taskCode;
        // When isGuest() is true, no network call is made and success is reported. onPostExecute then
        // takes its else branch, because it re-checks isGuest().
        if (PresenterHolder.getPresenter().isGuest()) {
            return true;
        }
        // With no network, failed marks the offline case and no claim is attempted.
        if (
            AppHelper
                .isNetworkAvailable(CiDaoApplication.getAppContext()) ==
            false
        ) {
            this.failed = true;
            return false;
        }
        boolean result = false;
        // One-element out array through which each claim returns its code. Java starts it at 0, so
        // a claim that does not write it leaves resultCode at 0.
        int[] rc = new int[1];
        switch (taskCode) {
            case 0:
                result = PresenterHolder.getPresenter().claimDailyCheck(rc);
                // A failure with error code 2 gets exactly one more call with the same arguments,
                // and the second result is final whatever its code. The same pattern repeats in
                // every case below.
                if (result == false && ErrorMessages.getErrorCode() == 2) {
                    result = PresenterHolder.getPresenter().claimDailyCheck(rc);
                }
                // Copied after the possible second call, so it reflects that call when one was
                // made.
                resultCode = rc[0];
                break;
            case 1:
                result = PresenterHolder.getPresenter().claimStarReward(stageId, levelId, rc);
                if (result == false && ErrorMessages.getErrorCode() == 2) {
                    result = PresenterHolder.getPresenter().claimStarReward(stageId, levelId, rc);
                }
                resultCode = rc[0];
                break;
            case 2:
                result = PresenterHolder.getPresenter().claimMetalReward(groupId, subId, rc);
                if (result == false && ErrorMessages.getErrorCode() == 2) {
                    result = PresenterHolder.getPresenter().claimMetalReward(groupId, subId, rc);
                }
                resultCode = rc[0];
                break;
            case 3:
                result = PresenterHolder.getPresenter().claimReviewReward(rc);
                if (result == false && ErrorMessages.getErrorCode() == 2) {
                    result = PresenterHolder.getPresenter().claimReviewReward(rc);
                }
                resultCode = rc[0];
                break;
            case 4:
                result = PresenterHolder.getPresenter().claimStarAndMetalReward(stageId, levelId, groupId, subId, rc);
                if (result == false && ErrorMessages.getErrorCode() == 2) {
                    result = PresenterHolder.getPresenter().claimStarAndMetalReward(stageId, levelId, groupId, subId, rc);
                }
                resultCode = rc[0];
                break;
            case 5:
                result = PresenterHolder.getPresenter().claimShareReward(rc);
                if (result == false && ErrorMessages.getErrorCode() == 2) {
                    result = PresenterHolder.getPresenter().claimShareReward(rc);
                }
                resultCode = rc[0];
                break;
            case 6:
                result = PresenterHolder.getPresenter().claimDailyKeepPromise(rc);
                if (result == false && ErrorMessages.getErrorCode() == 2) {
                    result = PresenterHolder.getPresenter().claimDailyKeepPromise(rc);
                }
                resultCode = rc[0];
                break;
            case 7:
            case 8:
                // Types 7 and 8 need exactly two params. Otherwise result stays false and
                // challengeId keeps its caller-set value, which the offline fallback then uses.
                if (params.length != 2) {
                    break;
                }
                challengeId = params[1].intValue();
                result = PresenterHolder.getPresenter().claimMissionReward(challengeId, rc);
                if (result == false && ErrorMessages.getErrorCode() == 2) {
                    result = PresenterHolder.getPresenter().claimMissionReward(challengeId, rc);
                }
                resultCode = rc[0];
                break;
            case 9:
                // Type 9 passes a fixed tag and no out array; any params beyond the first are
                // ignored.
                result = PresenterHolder.getPresenter().requestRewardAdvance("challenge_simulation");
                if (result == false && ErrorMessages.getErrorCode() == 2) {
                    result = PresenterHolder.getPresenter().requestRewardAdvance("challenge_simulation");
                }
                // This case takes resultCode from getPendingPoint() instead of an out array.
                resultCode = PresenterHolder.getPresenter().getPendingPoint();
                break;
        }
        // An unknown task type matches no case, so result stays false and resultCode is unchanged.
        return result;
    }

    @Override
    protected void onPostExecute(final Boolean result) {
        // isGuest() is read again here on the main thread. It decides whether this is the reward or
        // the local branch, independent of the value seen in doInBackground.
        if (PresenterHolder.getPresenter().isGuest() == false) {
            // Fetched for every non-guest outcome, but used only in the MissionRewardB posts.
            String jwt = PresenterHolder.getPresenter().getServerMessage();
            // filled in by the presenter's addPointWithCap(...) call
            boolean[] retry = { false };
            // On success each type posts MissionRewardB with the server's resultCode. On failure,
            // points are credited locally only when offline or when error code 23 is reported; any
            // other error posts nothing. An unknown type matches no case and posts nothing.
            switch (this.taskType) {
                case 0:
                    if (result) {
                        EventBus
                            .getDefault()
                            .post(
                                new EventModels.MissionRewardB(
                                    this.resultCode,
                                    jwt,
                                    this.taskType
                                )
                            );
                    } else {
                        if (this.failed ||
                            ErrorMessages.getErrorCode() == 23) {
                            // mid is posted exactly as computed here, together with the retry flag
                            // that addPointWithCap wrote.
                            int mid = PresenterHolder.getPresenter().getMissionReward(0);
                            PresenterHolder.getPresenter().addPointWithCap(mid, retry);
                            EventBus
                                .getDefault()
                                .post(
                                    new EventModels.MissionProgress(
                                        mid,
                                        this.taskType,
                                        retry[0]
                                    )
                                );
                        }
                    }
                    break;
                case 1:
                    if (result) {
                        EventBus.getDefault().post(
                            new EventModels.MissionRewardB(
                                this.resultCode,
                                jwt,
                                this.taskType
                            )
                        );
                    } else {
                        if (this.failed ||
                            ErrorMessages.getErrorCode() == 23) {
                            // The fallback uses the same stageId and levelId as the claim, so
                            // these fields must still hold those values when the task finishes.
                            int mid =
                                PresenterHolder.getPresenter().getStarRewardDelta(this.stageId, this.levelId);
                            PresenterHolder.getPresenter().addPointWithCap(mid, retry);
                            EventBus
                                .getDefault()
                                .post(
                                    new EventModels.MissionProgress(
                                        mid,
                                        this.taskType,
                                        retry[0]
                                    )
                                );
                        }
                    }
                    break;
                case 2:
                    if (result) {
                        EventBus
                            .getDefault()
                            .post(
                                new EventModels.MissionRewardB(
                                    this.resultCode,
                                    jwt,
                                    this.taskType
                                )
                            );
                    } else {
                        if (this.failed ||
                            ErrorMessages.getErrorCode() == 23) {
                            // Uses the groupId and subId that were sent with the type 2 claim.
                            int mid =
                                PresenterHolder.getPresenter().getMetalRewardDelta(this.groupId, this.subId);
                            PresenterHolder.getPresenter().addPointWithCap(mid, retry);
                            EventBus
                                .getDefault()
                                .post(
                                    new EventModels.MissionProgress(
                                        mid,
                                        this.taskType,
                                        retry[0]
                                    )
                                );
                        }
                    }
                    break;
                case 3:
                    // Types 3 and 5 have no offline fallback, so a failure here posts no event.
                    if (result) {
                        EventBus
                            .getDefault()
                            .post(
                                new EventModels.MissionRewardB(
                                    this.resultCode,
                                    jwt,
                                    this.taskType
                                )
                            );
                    }
                    break;
                case 4:
                    if (result) {
                        EventBus
                            .getDefault()
                            .post(
                                new EventModels.MissionRewardB(
                                    this.resultCode,
                                    jwt,
                                    this.taskType
                                )
                            );
                    } else {
                        if (this.failed ||
                            ErrorMessages.getErrorCode() == 23) {
                            // Case 4 adds the level and group values. For example,
                            // getStarRewardDelta()=5 and getMetalRewardDelta()=3 give mid=8, and
                            // the else branch uses the same sum.
                            int mid =
                                PresenterHolder.getPresenter().getStarRewardDelta(this.stageId, this.levelId) +
                                PresenterHolder.getPresenter().getMetalRewardDelta(this.groupId, this.subId);
                            PresenterHolder.getPresenter().addPointWithCap(mid, retry);
                            EventBus
                                .getDefault()
                                .post(
                                    new EventModels.MissionProgress(
                                        mid,
                                        this.taskType,
                                        retry[0]
                                    )
                                );
                        }
                    }
                    break;
                case 5:
                    if (result) {
                        EventBus
                            .getDefault()
                            .post(
                                new EventModels.MissionRewardB(
                                    this.resultCode,
                                    jwt,
                                    this.taskType
                                )
                            );
                    }
                    break;
                case 6:
                    if (result) {
                        EventBus
                            .getDefault()
                            .post(
                                new EventModels.MissionRewardB(
                                    this.resultCode,
                                    jwt,
                                    this.taskType
                                )
                            );
                    } else {
                        if (this.failed ||
                            ErrorMessages.getErrorCode() == 23) {
                            // Uses getMissionReward with key 6, the type's own number, as type 0
                            // does with key 0.
                            int mid = PresenterHolder.getPresenter().getMissionReward(6);
                            PresenterHolder.getPresenter().addPointWithCap(mid, retry);
                            EventBus
                                .getDefault()
                                .post(
                                    new EventModels.MissionProgress(
                                        mid,
                                        this.taskType,
                                        retry[0]
                                    )
                                );
                        }
                    }
                    break;
                case 7:
                case 8:
                    if (result) {
                        EventBus
                            .getDefault()
                            .post(
                                new EventModels.MissionRewardB(
                                    this.resultCode,
                                    jwt,
                                    this.taskType
                                )
                            );
                    } else {
                        if (this.failed ||
                            ErrorMessages.getErrorCode() == 23) {
                            // Reads challengeId, which doInBackground set from params[1] when two
                            // params were given.
                            int mid =
                                PresenterHolder.getPresenter().getMissionPoint(this.challengeId);
                            PresenterHolder.getPresenter().addPointWithCap(mid, retry);
                            EventBus
                                .getDefault()
                                .post(
                                    new EventModels.MissionProgress(
                                        mid,
                                        this.taskType,
                                        retry[0]
                                    )
                                );
                        }
                    }
                    break;
                case 9:
                    if (result) {
                        EventBus
                            .getDefault()
                            .post(
                                new EventModels.MissionRewardB(
                                    this.resultCode,
                                    jwt,
                                    this.taskType
                                )
                            );
                    } else {
                        if (this.failed ||
                            ErrorMessages.getErrorCode() == 23) {
                            // Type 9 credits a fixed 2 points offline, the same amount the guest
                            // branch uses.
                            PresenterHolder.getPresenter().addPointWithCap(2, retry);
                            EventBus
                                .getDefault()
                                .post(
                                    new EventModels.MissionProgress(
                                        2,
                                        this.taskType,
                                        retry[0]
                                    )
                                );
                        }
                    }
                    break;
            }
        } else {
            // Cases 3 and 5, and also 7, 8 and any unknown type (which have no case here),
            // leave mid at 0 before addStoredPoint(mid) is called.
            int mid = 0;
            // Uses the same presenter lookups as the offline fallbacks above. The result is then
            // stored with addStoredPoint rather than addPointWithCap, and no retry flag is
            // produced.
            switch (this.taskType) {
                case 9:
                    mid = 2;
                    break;
                case 0:
                    mid = PresenterHolder.getPresenter().getMissionReward(0);
                    break;
                case 6:
                    mid = PresenterHolder.getPresenter().getMissionReward(6);
                    break;
                case 1:
                    mid =
                        PresenterHolder.getPresenter()
                            .getStarRewardDelta(this.stageId, this.levelId);
                    break;
                case 2:
                    mid =
                        PresenterHolder.getPresenter()
                            .getMetalRewardDelta(this.groupId, this.subId);
                    break;
                case 3:
                case 5:
                    mid = 0;
                    break;
                // This is the last case, so the missing break has no effect.
                case 4:
                    mid =
                        PresenterHolder.getPresenter()
                            .getStarRewardDelta(this.stageId, this.levelId) +
                        PresenterHolder.getPresenter().getMetalRewardDelta(this.groupId, this.subId);
            }
            // Runs even when mid is 0, so every guest task ends with one addStoredPoint call and
            // one MissionRewardB post. Here the event's first argument is the point amount, and an
            // empty string stands in for the server message.
            PresenterHolder.getPresenter().addStoredPoint(mid);
            EventBus
                .getDefault()
                .post(
                    new EventModels.MissionRewardB(
                        mid,
                        "",
                        this.taskType
                    )
                );
        }
    }
}

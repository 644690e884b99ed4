/*
 * Shows the challenge page of one scene, which is unlocked once the scene's last lesson has a
 * schedule turn above zero. The arguments are read in onCreate, and the view is built in
 * onCreateView. While StudyHolder is idle the bare layout is returned. The challenge button asks
 * the host ActivityStage to open the talk room dialog for this scene.
 */
package com.bradedex.zzplay.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.StudyHolder;

import java.util.ArrayList;

public class PracticeStageFragment extends Fragment
{
    public static final String sceneIdxKey =
        "StagePagerDialogPracticeFragment.scene_idx";
    public static final String stageIdxKey =
        "StagePagerDialogPracticeFragment.stage_idx";

    private int sceneIdx = 0;
    private int stageIdx = 0;

    /**
     * pageIdx is stored under the stage key and idx under the scene key; StagePagerAdapter.getItem
     * passes its position and its own stageIdx, so that stageIdx becomes this page's sceneIdx.
     */
    public static PracticeStageFragment newInstance(int pageIdx, int idx)
    {
        PracticeStageFragment fragment = new PracticeStageFragment();
        Bundle args = new Bundle();
        args.putInt(stageIdxKey, pageIdx);
        args.putInt(sceneIdxKey, idx);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Assumes the instance came from newInstance; getArguments is null otherwise.
        stageIdx = getArguments().getInt(stageIdxKey);
        sceneIdx = getArguments().getInt(sceneIdxKey);
    }

    public int getStageIdx()
    {
        return stageIdx;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(
            R.layout.fragment_stage_page_u2_dialog_practice, container, false);

        if (StudyHolder.isIdle())
            return view;

        ViewGroup lockedGroup = (ViewGroup) view.findViewById(
            R.id.lockedGoup);
        ViewGroup unlockedGroup = (ViewGroup) view.findViewById(
            R.id.unlockedGroup);
        TextView challengeBtn = (TextView) view
            .findViewById(R.id.stage_challenge_btn);

        ArrayList<Integer> lessons =
            StudyHolder.studyProgress.getLessonIds(sceneIdx);
        // The lesson list must not be empty; for example lessons [3, 7, 9] give stage 9.
        int stage = lessons.get(lessons.size()-1);      // 挑战阶段 取最后一个LESSON

        NoteBook noteBook = StudyHolder.getNoteBook();
        int turn = noteBook.ScheduleTurn(noteBook.LessonToIndex(stage));
        boolean isUnlocked = false;
        // Any positive turn unlocks the challenge; zero or a negative turn keeps it locked.
        if (turn >0)
            isUnlocked = true;

        challengeBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ((ActivityStage) getActivity())
                     .openTalkRoomDialog(sceneIdx);
            }
        });

        // These tags are fixed strings, so they are the same on every practice page, unlike the
        // per-lesson tags in StagePageFragment.
        String challengeBtnTag = String.format(
            "dialogPracticeChallengeBtnTag");
        String lockTag = String.format("dialogPracticeLockTag");
        String unlockTag = String.format("dialogPracticeUnlockTag");

        challengeBtn.setTag(challengeBtnTag);
        lockedGroup.setTag(lockTag);
        unlockedGroup.setTag(unlockTag);

        // Unlocked shows the unlocked group and the button; locked shows only the locked group.
        if (isUnlocked)
        {
            lockedGroup.setVisibility(View.GONE);
            unlockedGroup.setVisibility(View.VISIBLE);
            challengeBtn.setVisibility(View.VISIBLE);
        } else
        {
            lockedGroup.setVisibility(View.VISIBLE);
            unlockedGroup.setVisibility(View.GONE);
            challengeBtn.setVisibility(View.GONE);
        }

        return view;
    }

}

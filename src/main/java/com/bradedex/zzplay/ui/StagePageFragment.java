/*
 * Builds one page for a lesson of a scene: its title, a star image for its schedule turn, and
 * learn and challenge buttons that call back into ActivityStage. A page is unlocked when it is the
 * first stage or when the previous lesson's turn is above zero. When a page is unlocked, the
 * challenge button stays hidden until the "hint_stage_learn" hint has been shown. The arguments
 * come from newInstance, and nothing is bound while StudyHolder is idle.
 */
package com.bradedex.zzplay.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bradedex.voltmemomobile.PackCore.NoteBook;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.StudyHolder;
import com.bradedex.player.tool.AppPreferences;

import java.util.ArrayList;

public class StagePageFragment extends Fragment
{
    public static final String sceneIdxKey = "StagePagerFragment.scene_idx";
    public static final String stageIdxKey = "StagePagerFragment.stage_idx";

    private int sceneIdx = 0;
    private int stageIdx = 0;

    /**
     * pageIdx goes to the stage key and idx to the scene key; StagePagerAdapter passes its
     * position and its own stageIdx, which this page therefore treats as the scene.
     */
    public static StagePageFragment newInstance(int pageIdx, int idx)
    {
        StagePageFragment fragment = new StagePageFragment();
        Bundle args = new Bundle();
        args.putInt(stageIdxKey, pageIdx);
        args.putInt(sceneIdxKey, idx);
        fragment.setArguments(args);
        return fragment;
    }

    public int getStageIdx()
    {
        return stageIdx;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Assumes creation via newInstance, otherwise getArguments is null.
        stageIdx = getArguments().getInt(stageIdxKey);
        sceneIdx = getArguments().getInt(sceneIdxKey);
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_stage_page_u2,
                                     container, false);
        // While idle, the layout is returned with its default contents.
        if (StudyHolder.isIdle())
            return view;

        ViewGroup lockedGroup = (ViewGroup) view.findViewById(
            R.id.lockedGoup);
        ViewGroup unlockedGroup = (ViewGroup) view.findViewById(
            R.id.unlockedGroup);
        ImageView starLevelImageView = (ImageView) view.findViewById(
            R.id.starLevelImageView);
        TextView stageTitleTextView = (TextView) view
            .findViewById(R.id.stageTitleTextView);
        TextView learnBtn = (TextView) view
            .findViewById(R.id.stage_learn_btn);
        final TextView challengeBtn = (TextView) view
            .findViewById(R.id.stage_challenge_btn);

        int scene = sceneIdx;
        // Runs on every view creation, before the lesson ids are read.
        StudyHolder.studyProgress.updateMetalLevel(scene);
        ArrayList<Integer> lessons = StudyHolder.studyProgress.getLessonIds(scene);
        // Falls back to lesson id 1 when stageIdx is past the list; lessons [4, 5] with stageIdx 2
        // give stage 1.
        int stage = 1;
        if (stageIdx < lessons.size()) {
            stage = lessons.get(stageIdx);
        }

        NoteBook noteBook = StudyHolder.getNoteBook();
        String stageTitle = noteBook.ScheduleLessonName(stage);
        int turn = noteBook.ScheduleTurn(noteBook.LessonToIndex(stage));

        // For example, with lessons [4, 5, 6] and stageIdx 2, lesson 5 is checked, and a turn of 1
        // unlocks this page.
        boolean preStageUnlocked = false;               // start this stage unlocked after pre-stage was passed
        if (stageIdx == 0)
            preStageUnlocked = true;
        else
        {
            int lesson = lessons.get(stageIdx - 1);
            int preTurn = noteBook.ScheduleTurn(
                noteBook.LessonToIndex(lesson));
            if (preTurn > 0)
                preStageUnlocked = true;
        }

        // Only turns 0 to 3 have a star image; any other value keeps the layout's default
        // drawable.
        switch (turn)
        {
            case 0:
                starLevelImageView.setImageDrawable(
                    ContextCompat.getDrawable(getActivity(), R.drawable.zz_star0));
                break;
            case 1:
                starLevelImageView.setImageDrawable(
                    ContextCompat.getDrawable(getActivity(), R.drawable.zz_star1));
                break;
            case 2:
                starLevelImageView.setImageDrawable(
                    ContextCompat.getDrawable(getActivity(), R.drawable.zz_star2));
                break;
            case 3:
                starLevelImageView.setImageDrawable(
                    ContextCompat.getDrawable(getActivity(), R.drawable.zz_star3));
                break;
        }

        stageTitleTextView.setText(stageTitle);
        learnBtn.setText("训练");

        // This final copy lets both listeners use the lesson id.
        final int lessonId = stage;
        learnBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The turn is read again at click time, so it reflects progress made after the
                // page was built.
                NoteBook book = StudyHolder.getNoteBook();
                int turn =
                    book.ScheduleTurn(book.LessonToIndex(lessonId));
                ((ActivityStage) getActivity())
                    .showLessonOptions(lessonId, turn);
            }
        });
        challengeBtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                NoteBook book = StudyHolder.getNoteBook();
                int turn =
                    book.ScheduleTurn(book.LessonToIndex(lessonId));
                ((ActivityStage) getActivity())
                    .onLessonStarClick(lessonId, turn);
            }
        });

        // The tags embed the lesson id; lesson 12 gives "l12-learnBtnTag". Pages that fall back to
        // lesson 1 share tags.
        String starLevelImageViewTag = String.format(
            "l%d-starLevelImageView", lessonId);
        String learnBtnTag = String.format("l%d-learnBtnTag", lessonId);
        String challengeBtnTag = String.format(
            "l%d-challengeBtnTag", lessonId);
        String lockTag = String.format("l%d-lockTag", lessonId);
        String unlockTag = String.format("l%d-unlockTag", lessonId);

        starLevelImageView.setTag(starLevelImageViewTag);
        learnBtn.setTag(learnBtnTag);
        challengeBtn.setTag(challengeBtnTag);
        lockedGroup.setTag(lockTag);
        unlockedGroup.setTag(unlockTag);

        // The unlock state depends on the previous stage, not on this page's own turn; a locked
        // page always shows the challenge button.
        if (preStageUnlocked == true)
        {
            lockedGroup.setVisibility(View.GONE);
            unlockedGroup.setVisibility(View.VISIBLE);
            if(!AppPreferences.isHintShown("hint_stage_learn"))
            {
                challengeBtn.setVisibility(View.GONE);
            }
            else
            {
                challengeBtn.setVisibility(View.VISIBLE);
            }
        } else
        {
            lockedGroup.setVisibility(View.VISIBLE);
            unlockedGroup.setVisibility(View.GONE);
            challengeBtn.setVisibility(View.VISIBLE);
        }

        return view;
    }

}

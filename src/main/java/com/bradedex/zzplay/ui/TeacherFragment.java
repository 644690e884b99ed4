/*
 * Shows a teacher card with an avatar, a name and a subtitle, in a small variant for type 0 and a
 * big one for any other type. Clicking the card opens the teacher dialog. The teacher and type
 * come from the arguments in onCreate unless bindTeacher has already set a teacher. bindTeacher
 * updates an existing view directly, and before the view exists it only stores the values for
 * onCreateView.
 */
package com.bradedex.zzplay.ui;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.StudyHolder;
import com.bradedex.play.module.LessonGoodManager;
import com.bradedex.player.tool.AppUtil;

public class TeacherFragment extends Fragment
{
    private LessonGoodManager.Teacher teacher;

    /**
     * Kept so that bindTeacher can update the card after onCreateView.
     */
    View rootView;
    int type = 0;

    public static TeacherFragment newInstance(LessonGoodManager.Teacher teacher, int type)
    {
        TeacherFragment fragment = new TeacherFragment();

        Bundle args = new Bundle();
        args.putParcelable("teacher", teacher);
        args.putInt("type", type);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // A teacher set by bindTeacher before onCreate takes priority over the arguments.
        if(args != null && teacher == null)
        {
            teacher = args.getParcelable("teacher");
            type = args.getInt("type");
        }

    }

    public void bindTeacher(LessonGoodManager.Teacher teacher, int type)
    {
        this.teacher = teacher;
        this.type = type;
        // Before onCreateView the values are only stored, and onCreateView applies them.
        if(rootView == null)
            return;

        ImageView avatar = rootView.findViewById(R.id.teacherAvatarImageView);
        TextView name = rootView.findViewById(R.id.teacherNameTextView);
        TextView feature = rootView.findViewById(R.id.teacherFeatureTextView);

        // The avatar is stored as a name that AppUtil resolves to a drawable resource id.
        avatar.setImageResource(AppUtil.getDrawableResId(this.teacher.avatar));
        name.setText(this.teacher.name);
        feature.setText(this.teacher.subtitle);

        ViewGroup.LayoutParams lp = avatar.getLayoutParams();
        // Type 0 uses the small dimensions with 10 sp and 7 sp text; any other value uses the big
        // ones with 15 sp and 11 sp.
        if(this.type == 0)
        {
            lp.width = (int) getResources().getDimension(R.dimen.package_teacher_avatar_small_width);
            lp.height = (int) getResources().getDimension(R.dimen.package_teacher_avatar_small_height);

            // 老师描述文字尺寸
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            feature.setTextSize(TypedValue.COMPLEX_UNIT_SP, 7);
        }
        else
        {
            lp.width = (int) getResources().getDimension(R.dimen.package_teacher_avatar_big_width);
            lp.height = (int) getResources().getDimension(R.dimen.package_teacher_avatar_big_height);

            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            feature.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        }

        avatar.setLayoutParams(lp);

        // The field is read when clicked, so a later bindTeacher changes which teacher the dialog
        // shows.
        rootView.findViewById(R.id.teacherViewGroup).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                LessonGoodManager.showTeacherDialog(TeacherFragment.this.teacher);
            }
        });

    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater 	inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_package_teacher_page, container,false);

        // While idle the teacher is not read, and the card stays empty.
        if (StudyHolder.isIdle())
            return rootView;

        ImageView avatar = (ImageView) rootView.findViewById(R.id.teacherAvatarImageView);
        TextView name = (TextView) rootView.findViewById(R.id.teacherNameTextView);
        TextView feature = (TextView) rootView.findViewById(R.id.teacherFeatureTextView);

        // The teacher must be non-null by now, set from the arguments or by bindTeacher.
        avatar.setImageResource(AppUtil.getDrawableResId(teacher.avatar));
        ViewGroup vg = (ViewGroup) rootView.findViewById(R.id.teacherViewGroup);

        name.setText(teacher.name);

        feature.setText(teacher.subtitle);

        // This mirrors the sizing in bindTeacher, so a card looks the same whichever path filled
        // it.
        ViewGroup.LayoutParams lp = avatar.getLayoutParams();
        if(this.type == 0)
        {
            lp.width = (int) getResources().getDimension(R.dimen.package_teacher_avatar_small_width);
            lp.height = (int) getResources().getDimension(R.dimen.package_teacher_avatar_small_height);

            // 老师描述文字尺寸
            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
            feature.setTextSize(TypedValue.COMPLEX_UNIT_SP, 7);
        }
        else
        {
            lp.width = (int) getResources().getDimension(R.dimen.package_teacher_avatar_big_width);
            lp.height = (int) getResources().getDimension(R.dimen.package_teacher_avatar_big_height);

            name.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            feature.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        }


        avatar.setLayoutParams(lp);

        vg.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // This reads the teacher field at click time, just like the listener set in
                // bindTeacher.
                LessonGoodManager.showTeacherDialog(teacher);
            }
        });

        return rootView;
    }
}

/*
 * Shows a share sheet for a single work. onCreate reads title, content, share code, background
 * URL, an optional role name and an original-material flag from the launching intent, and finishes
 * at once with a toast if any of the first four is empty. The cover at bgUrl comes from a local
 * cache path if that file exists, otherwise it is downloaded to that path; either way it is shown
 * blurred with a tint as background and plainly as foreground. Each platform row sends a link
 * share built from the title, the code's URL, the cover thumbnail and a message from
 * buildShareMessage, and results come back through shareListener.
 */
package com.bradedex.zzplay.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.facebook.drawee.view.SimpleDraweeView;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.bradedex.zzplay.CiDaoApplication;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.module.social.Utils.UMAdapt;
import com.bradedex.play.presenter.PlayPresenter;
import com.bradedex.player.tool.AppPreferences;
import com.bradedex.player.tool.AppUtil;
import com.bradedex.zzplay.ui.widget.blur.BlurBuilder;

import java.io.File;

public class ShareActivity extends AppCompatActivity implements View.OnClickListener
{
    private SimpleDraweeView coverForegroundImageView;
    private ImageView coverBgImageView;
    private TextView titleTextView, shareContentTextView, shareCodeTextView;
    private LinearLayout copyShareCodeLayout, cancelShareLayout;
    private String shareCode;
    private String shareTitle;
    private String roleName;
    private String shareContent;
    private String bgUrl;
    /**
     * When true, the share message is the fixed original-material text and roleName is ignored.
     */
    private boolean originalMaterial;

    /**
     * Only completed acts; the other callbacks leave the cover views empty. The same listener
     * instance is the key used to pause the download in onDestroy.
     */
    private FileDownloadListener downloadListener = new FileDownloadListener()
    {
        // Runs for a download task whose path names an existing file. That file is shown
        // blurred as the background and unblurred as the foreground.
        @Override
        protected void completed(BaseDownloadTask task)
        {
            if (task != null && task.getPath() != null)
            {
                File file = new File(task.getPath());
                if (file.exists())
                {
                    Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    loadCoverBackground(bitmap, coverBgImageView);
                    coverForegroundImageView.setImageURI(Uri.fromFile(file));
                }
            }
        }

        @Override
        protected void error(BaseDownloadTask task, Throwable e)
        {

        }

        @Override
        protected void paused(BaseDownloadTask task, int soFarBytes, int totalBytes)
        {

        }

        @Override
        protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes)
        {

        }

        @Override
        protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes)
        {

        }

        @Override
        protected void warn(BaseDownloadTask task)
        {

        }
    };

    /**
     * 构建分享链接
     */
    private String buildShareUrl(String shareCode)
    {
        // The result is the base address, then ?code=, then the code appended as given, e.g. code
        // abc123 ends the URL with ?code=abc123.
        String url = "http://app.example/public/share.php";
        url = url + "?code=";
        return String.format("%s%s",url,shareCode);
    }

    /**
     * Passes a blur radius of 4, a downsample factor of 4 and the tint color resource as overlay,
     * then sets the built result on target.
     */
    private void loadCoverBackground(Bitmap cover, ImageView target)
    {
        BlurBuilder.with(this).setBlurRadius(4).setDownSampleFactor(4).setOverlayColor(getResources().getColor(R.color.bg_img_tint_color)).build().setBitmap(cover).into
                (target);
    }

    /**
     * Cancel and error each show a short toast; start and result show nothing to the user.
     */
    private UMAdapt.ShareCallback shareListener = new UMAdapt.ShareCallback()
    {
        @Override
        public void onStart(UMAdapt.SHARE_MEDIA platform)
        {
        }

        @Override
        public void onCancel(UMAdapt.SHARE_MEDIA platform)
        {
            AppUtil.showToastWithDuration("分享被取消", Toast.LENGTH_SHORT);
        }

        @Override
        public void onError(UMAdapt.SHARE_MEDIA platform, Throwable t)
        {
            AppUtil.showToastWithDuration("分享失败", Toast.LENGTH_SHORT);
            if (t != null)
            {
                String msg = "throw:" + t.getMessage();
            }
        }

        @Override
        public void onResult(UMAdapt.SHARE_MEDIA platform)
        {
            String msg = "platform" + platform;
        }
    };

    /**
     * The same message is used as the share text and as the web object's description; the
     * thumbnail is built from bgUrl, the network address, not the cached file.
     */
    private void shareWithLink(UMAdapt.SHARE_MEDIA platform)
    {
        String msg = buildShareMessage();
        String url = buildShareUrl(shareCode);
        UMAdapt.WebObject web = new UMAdapt.WebObject(url);
        web.setTitle(shareTitle);
        UMAdapt.ImageObject2 image = new UMAdapt.ImageObject2(this,bgUrl);
        web.setThumbImage(image);
        web.setDescription(msg);
        new UMAdapt.ShareAction(this).setPlatform(platform).setText(msg).setMedia(web).setCallback(shareListener).share();
    }

    private void shareText(UMAdapt.SHARE_MEDIA platform, String msg)
    {
        new UMAdapt.ShareAction(this).setPlatform(platform).setText(msg).setCallback(shareListener).share();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        // Extras are looked up by these exact string keys, so a launching intent must use the same
        // names or the required ones read as null.
        shareCode = getIntent().getStringExtra("com.bradedex.zzplay.VAL_SHARE_CODE");
        shareTitle = getIntent().getStringExtra("com.bradedex.zzplay.VAL_SHARE_TITLE");
        roleName = getIntent().getStringExtra("com.bradedex.zzplay.VAL_SHARE_ROLE_NAME");
        shareContent = getIntent().getStringExtra("com.bradedex.zzplay.VAL_SHARE_CONTENT");
        bgUrl = getIntent().getStringExtra("com.bradedex.zzplay.VAL_SHARE_BG_URL");
        originalMaterial = getIntent().getBooleanExtra("com.bradedex.zzplay.VAL_SHARE_ORIGINAL_MATERIAL", false);

        // Any empty required extra finishes the activity before views are bound, so initViews and
        // bindData run only with all four set; roleName may still be null.
        if (TextUtils.isEmpty(shareTitle) || TextUtils.isEmpty(shareContent) || TextUtils.isEmpty
                (shareCode) || TextUtils.isEmpty(bgUrl))
        {
            AppUtil.showToast("分享初始化错误");
            finish();
        }
        else
        {
            initViews();
            bindData();
        }
    }

    /**
     * Setting the transition after super.finish gives the pop-disappear animation to every exit
     * that goes through finish, including the early one in onCreate and the cancel row.
     */
    @Override
    public void finish()
    {
        super.finish();
        overridePendingTransition(R.anim.activity_none, R.anim.pop_disappear);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards every activity result to UMAdapt's auth handler, so results from screens that
        // the share flow opens reach the share library.
        UMAdapt.AuthAction.create(this).onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
            case R.id.copyShareCode:
                // The code goes to the clipboard and is also recorded in preferences as the user's
                // own code, so the clipboard check never offers it back.
                AppUtil.copyToClipboard(shareCode);
                AppPreferences.setMyShareCode(shareCode);
                AppUtil.showToast("作品ID已复制");
                break;
            case R.id.cancelShare:
                finish();
                break;
            // All five platform rows take the same path through shareWithLink; only the platform
            // constant differs.
            case R.id.group_share_wechat_moment:
                shareWithLink(UMAdapt.SHARE_MEDIA.WEIXIN_CIRCLE);
                break;
            case R.id.group_share_wechat:
                shareWithLink(UMAdapt.SHARE_MEDIA.WEIXIN);
                break;
            case R.id.group_share_qq:
                shareWithLink(UMAdapt.SHARE_MEDIA.QQ);
                break;
            case R.id.group_share_sina:
                shareWithLink(UMAdapt.SHARE_MEDIA.SINA);
                break;
            case R.id.group_share_qzone:
                shareWithLink(UMAdapt.SHARE_MEDIA.QZONE);
                break;
        }
    }

    private void initViews()
    {
        coverBgImageView = (ImageView) findViewById(R.id.coverBgImageView);
        coverForegroundImageView = (SimpleDraweeView) findViewById(R.id.coverForegroundImageView);
        titleTextView = (TextView) findViewById(R.id.titleTextView);
        shareContentTextView = (TextView) findViewById(R.id.shareContentTextView);
        shareCodeTextView = (TextView) findViewById(R.id.shareCodeTextView);
        copyShareCodeLayout = (LinearLayout) findViewById(R.id.copyShareCode);
        cancelShareLayout = (LinearLayout) findViewById(R.id.cancelShare);
        copyShareCodeLayout.setOnClickListener(this);
        cancelShareLayout.setOnClickListener(this);

        findViewById(R.id.group_share_wechat).setOnClickListener(this);
        findViewById(R.id.group_share_wechat_moment).setOnClickListener(this);
        findViewById(R.id.group_share_qq).setOnClickListener(this);
        findViewById(R.id.group_share_qzone).setOnClickListener(this);
        findViewById(R.id.group_share_sina).setOnClickListener(this);
    }

    private void bindData()
    {
        titleTextView.setText(shareTitle);
        shareContentTextView.setText(shareContent);
        shareCodeTextView.setText(shareCode);

        // bindData is called only after onCreate's check, so this condition holds whenever it is
        // reached from there.
        if (!TextUtils.isEmpty(bgUrl))
        {
            // The cache path derived from bgUrl is both the lookup location and the download
            // target, so a finished download is found here on the next opening.
            String temp_path = PlayPresenter.getCachePath(bgUrl);

            File file = new File(temp_path);

            if (file.exists())
            {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                loadCoverBackground(bitmap, coverBgImageView);
                coverForegroundImageView.setImageURI(Uri.fromFile(file));
            }
            else
            {
                // download the cover first; the listener shows it when done
                FileDownloader.getImpl().create(bgUrl).setPath(temp_path).setListener(downloadListener).start();
            }
        }
    }

    /**
     * Picks one of three texts. The original-material flag wins outright; otherwise a non-empty
     * roleName is formatted into the single %s slot; otherwise the text without a role is returned
     * unformatted.
     */
    private String buildShareMessage()
    {
        String messageFormat;
        if(originalMaterial){
            messageFormat = "小伙伴们！这个日语素材我在剧本模式下反复训练了好久~你有兴趣挑战一下吗？？";
        }else{
            if (!TextUtils.isEmpty(roleName))
            {
                messageFormat = "干嘛呢？我在最最剧场饰演了角色：%s，很有意思，过来捧个场呗？(～￣▽￣)～";
                return String.format(messageFormat, roleName);
            }
            else
            {
                messageFormat = "干嘛呢？我在最最剧场发现了一段对话，很有意思，你看吗？(～￣▽￣)～";
            }
        }


        return messageFormat;
    }

    /**
     * Like buildShareMessage but also embeds the code; the role variant fills its two slots in
     * order with roleName, then code, and the other variant fills its one slot with code.
     */
    private String buildShareMessageWithCode(String code)
    {
        String messageFormat;
        if (!TextUtils.isEmpty(roleName))
        {
            messageFormat = "干嘛呢？我在最最剧场饰演了角色：%s，作品ID：%s，很有意思，过来捧个场呗？[机智]【复制这句话打开最最剧场就可以啦！】";
            return String.format(messageFormat, roleName, code);
        }
        else
        {
            messageFormat = "干嘛呢？我在最最剧场发现了一段对话，很有意思，你看吗？[机智]作品ID：%s【复制这句话打开最最剧场就可以啦！】";
            return String.format(messageFormat, code);
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        CiDaoApplication.setTopActivity(this);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Pausing by listener stops a cover download still running when the screen closes, so its
        // callbacks stop arriving for this activity.
        if (downloadListener != null)
        {
            FileDownloader.getImpl().pause(downloadListener);
        }
    }
}

/*
 * Drives the purchase flow for one good through a single shared instance whose fields hold the
 * context, good id, chosen pay method, server-returned price and purchase flag. showDetail must
 * run first, since it sets the context and good id that every dialog and the background task use.
 * The detail dialog leads to PurchaseCheckTask, which asks the presenter for the price and
 * purchase flag off the UI thread and stores them on the manager. It then opens the payment dialog
 * or an error dialog. The payment dialog records the chosen method and calls handlePayment, which
 * either starts a WeChat or Alipay purchase or, when no purchase is needed, serves the good and
 * posts a PurchaseGood event.
 */
package com.bradedex.player.tool;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.bradedex.zzplay.R;
import com.bradedex.zzplay.data.LibraryHolder;
import com.bradedex.zzplay.data.PresenterHolder;
import com.bradedex.zzplay.data.WxPayHolder;
import com.bradedex.play.module.GoodInfoHolder;
import com.bradedex.play.module.LessonGoodManager;
import com.bradedex.zzplay.tool.pay.AlipayHelper;
import com.bradedex.zzplay.ui.event.EventModels;

import java.util.ArrayList;

import app.network.AppHelper;
import app.network.ErrorMessages;
import de.greenrobot.event.EventBus;

public class TeacherReviewManager {
    Context context;
    boolean requiresPurchase;//是否需要购买？
    int goodId;
    /**
     * Starts as 1 and is kept on the shared instance between dialogs; only the cancel button
     * resets it to 1.
     */
    int payType=1;
    /**
     * Set from the server message in PurchaseCheckTask, and used both as the displayed price and
     * as the price sent to the payment calls.
     */
    String price;
    static TeacherReviewManager instance;
    /**
     * Lazily creates one shared instance on first call; its fields stay unset until showDetail
     * runs.
     */
    public static TeacherReviewManager getInstance(){
        if(instance==null)
            instance=new TeacherReviewManager();
        return  instance;
    }

    private void showPurchaseDialog() {
        final Dialog dialog=new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_subscribe_teacher_review);

        TextView orderGoodName_TextView=(TextView) dialog.findViewById(R.id.orderGoodName_TextView);
        TextView orderGoodPrice_TextView=(TextView) dialog.findViewById(R.id.orderGoodPrice_TextView);
        TextView original_price_textView=(TextView) dialog.findViewById(R.id.original_price_textView);
        TextView contactButton=(TextView) dialog.findViewById(R.id.contactButton);
        RelativeLayout alipayButton_RelativeLayout=(RelativeLayout) dialog.findViewById(R.id.alipayButton_RelativeLayout);
        RelativeLayout wxpayButton_RelativeLayout=(RelativeLayout) dialog.findViewById(R.id.wxpayButton_RelativeLayout);
        final ImageView aliCheckedIcon_ImageView=(ImageView) dialog.findViewById(R.id.aliCheckedIcon_ImageView);
        final ImageView wxCheckedIcon_ImageView=(ImageView) dialog.findViewById(R.id.wxCheckedIcon_ImageView);;
        TextView cancelButton=(TextView) dialog.findViewById(R.id.cancelButton);
        TextView purchaseButton=(TextView) dialog.findViewById(R.id.purchaseButton);

        // Missing price info leaves the three price texts as the layout defines them.
        GoodInfoHolder.PriceInfo priceInfo=GoodInfoHolder.getInstance().getPriceInfo(goodId);
        if(priceInfo!=null){
            orderGoodName_TextView.setText(priceInfo.purchaseClass);
            orderGoodPrice_TextView.setText(String.format("¥%s",price));
            // %d needs an integral originalPrice; the current price shown above comes from the
            // server string, not from priceInfo.
            original_price_textView.setText(String.format("¥%d",priceInfo.originalPrice));
            original_price_textView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG);
        }

        //支付方式：1 支付宝，0 微信
        if(payType==1)
        {
            // Starts with the check icon for the method remembered on the shared instance, so a
            // reopened dialog keeps the earlier choice; any other code leaves both icons as laid
            // out.
            wxCheckedIcon_ImageView.setVisibility(View.GONE);
            aliCheckedIcon_ImageView.setVisibility(View.VISIBLE);
        }else if(payType==0) {
            aliCheckedIcon_ImageView.setVisibility(View.GONE);
            wxCheckedIcon_ImageView.setVisibility(View.VISIBLE);
        }

        alipayButton_RelativeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                payType=1;
                wxCheckedIcon_ImageView.setVisibility(View.GONE);
                aliCheckedIcon_ImageView.setVisibility(View.VISIBLE);

            }

        });

        wxpayButton_RelativeLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                payType=0;
                aliCheckedIcon_ImageView.setVisibility(View.GONE);
                wxCheckedIcon_ImageView.setVisibility(View.VISIBLE);

            }
        });


        cancelButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                // Cancel restores the default method so the next dialog opens on Alipay, then
                // dismisses and calls stop on the library holder's object.
                payType=1;

                dialog.dismiss();
                LibraryHolder.getLibrary().stop();
            }});

        contactButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                // The casts of context to Activity here and below require showDetail to have been
                // given an Activity.
                AppUtil.showContactDialog((Activity) context,"VL");
            }});

        //purchase
        purchaseButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View view) {
                // The dialog is dismissed first. Without WeChat installed, a message dialog
                // replaces the payment, and only codes 0 and 1 reach handlePayment.
                dialog.dismiss();
                if(payType==0&&!WXAPIFactory.createWXAPI(context, null).isWXAppInstalled()){
                    AppHelper.showMessageDialog("您还未安装微信","",false, (Activity) context);

                }else if(payType==0||payType==1)
                {
                    handlePayment(requiresPurchase,payType);
                }

            }});
        dialog.show();
    }

    //弹出购买dialog前检查是否已购买！
    private void startPurchaseCheck() {
        // Runs the check on a new AsyncTask each time; the first argument is the good id read in
        // doInBackground.
        new PurchaseCheckTask().execute(goodId,goodId);
    }

    /****************************
     * 异步检查是否需要购买
     */
    public class PurchaseCheckTask extends AsyncTask<Integer, String, Boolean> {
        boolean purchaseFlag=true;
        int payTypeCode=0;
        int goodIdCopy=0;
        private ProgressDialog progressDialog=null;
        String serverMessage;


        public PurchaseCheckTask(){
            // Built in the constructor with the manager's context, so the task must be created
            // after showDetail. It cannot be cancelled and stays up until onPostExecute dismisses
            // it.
            progressDialog=new ProgressDialog(context);
            progressDialog.setMessage("服务器通信中");
            progressDialog.setCancelable(false);
        }

        @Override
        protected Boolean doInBackground(Integer... ints) {
            boolean succ=true;

            goodIdCopy=ints[0];//商品ID
            payTypeCode=ints[1];
            // Requires price info for goodId to be loaded already, since currentPrice is read
            // without a null check.
            String priceStr=String.format("%d",GoodInfoHolder.getInstance().getPriceInfo(goodId).currentPrice);

            // One-element arrays act as out parameters that fetchGoodPrice fills with the purchase
            // flag and the server message.
            boolean[] purchaseFlagArr=new boolean[1];
            String[] errorMessageArr=new String[1];
            succ=PresenterHolder.getPresenter().fetchGoodPrice(goodIdCopy,purchaseFlagArr,errorMessageArr);
            //错误码为2时重试一次
            if(!succ&&ErrorMessages.getErrorCode()==2)
                succ=PresenterHolder.getPresenter().fetchGoodPrice(goodIdCopy,purchaseFlagArr,errorMessageArr);
            purchaseFlag=purchaseFlagArr[0];
            serverMessage=errorMessageArr[0];
            // These manager fields are written on the background thread; AsyncTask makes them
            // visible to onPostExecute and to the payment dialog it opens.
            price=serverMessage;
            requiresPurchase=purchaseFlag;

            return succ;
        }


        @Override
        protected void onPostExecute(final Boolean succ) {

            AppUtil.dismissDialogSafely(progressDialog);

            if(succ){

                showPurchaseDialog();

            }else{
                String detailReason=ErrorMessages.getLocalizedError();
                int errorCode=ErrorMessages.getErrorCode();
                // Error code 100 leads to an update prompt; every other failure shows a generic
                // retry message built from the code and localized reason.
                if(errorCode==100){
                    AppHelper.showUpdateDialog("商品已下架，请升级到最新版再购买","",(Activity) context);
                }else{
                    AppHelper.showMessageDialog("通信错误，请稍候重试", AppUtil.buildErrorMessage(errorCode,detailReason),false, (Activity) context);
                }
            }
        }

        @Override
        protected void onProgressUpdate(String... strings) {
            // strings[0] must parse as an int, or parseInt throws.
            progressDialog.setProgress(Integer.parseInt(strings[0]));
        }

        @Override
        protected void onPreExecute() {
            if(progressDialog!=null)
                progressDialog.show();
        }
    }

    /**
     * Parameters come from the manager fields at click time. Example: requiresPurchase true with
     * payType 0 starts a WeChat purchase using the purchase class name and the server price.
     * requiresPurchase false skips payment, serves the good with an empty list and notifies
     * EventBus subscribers.
     */
    private void handlePayment(final boolean requiresPurchase, final int payType) {
        //获取商品名称和价格
        if (requiresPurchase) {
            GoodInfoHolder.PriceInfo priceInfo = GoodInfoHolder.getInstance().getPriceInfo(goodId);
            // Without price info for goodId, no payment starts and nothing is shown.
            if (priceInfo == null)
                return;

            switch (payType) {
                case 0:
                    WxPayHolder.getPayApi().buyVideo(goodId, PresenterHolder.getPresenter().getUserNumber(), priceInfo.purchaseClass,price, (Activity) context);
                    break;
                case 1:
                    AlipayHelper.buyVideo(goodId, PresenterHolder.getPresenter().getUserNumber(), priceInfo.purchaseClass,price);
                    break;
                default:
                    break;
            }
        } else {
            AlipayHelper.serveTotalGoods(goodId, new ArrayList<>());
            EventBus.getDefault().post(new EventModels.PurchaseGood(goodId));
        }
    }

    /**
     *显示详细信息dialog
     * */
    public void showDetailDialog(){
        // Uses a full-screen dialog style; the inflated root is kept so that its views are looked
        // up in it directly.
        final Dialog dialog=new Dialog(context, R.style.dialog_full_screen);
        LinearLayout layout=(LinearLayout) LayoutInflater.from(context).inflate(R.layout.teacher_review_detail_info, null);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setContentView(layout);
        ImageView exitImageView=(ImageView) layout.findViewById(R.id.exit_ImageView);
        TextView title_textView=(TextView) layout.findViewById(R.id.title_textView);
        TextView subtitle_textView=(TextView) layout.findViewById(R.id.subtitle_textView);
        TextView detailInfo_TextView=(TextView) layout.findViewById(R.id.detailInfo_TextView);
        TextView notice_textView=(TextView) layout.findViewById(R.id.notice_textView);
        TextView subscribe_textView=(TextView) layout.findViewById(R.id.subscribe_textView);
        RelativeLayout detail_relativeLayout=(RelativeLayout) layout.findViewById(R.id.detail_relativeLayout);
        LinearLayout playVideo_linearLayout=(LinearLayout) layout.findViewById(R.id.playVideo_linearLayout);

        //设置显示的文字内容
        GoodInfoHolder.DetailInfo in= GoodInfoHolder.getInstance().getDetailInfo(goodId);
        // Missing detail info leaves the layout's default texts.
        if(in!=null){
            title_textView.setText(in.title);
            subtitle_textView.setText("("+in.subTitle+")");
            detailInfo_TextView.setText(in.detailContent);
            notice_textView.setText("注："+in.noticeInfo);
        }

        //点击订阅
        subscribe_textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both the subscribe text and the detail area dismiss this dialog and start the
                // purchase check.
                dialog.dismiss();
                startPurchaseCheck();

            }
        });
        detail_relativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
                startPurchaseCheck();
            }
        });
        playVideo_linearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Plays videos for the id held by GoodInfoHolder, not the goodId field set in
                // showDetail.
                LessonGoodManager.playGoodVideos(GoodInfoHolder.getInstance().getGoodId(), (Activity) context);
            }
        });
        exitImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }
    /**
     * 显示详细信息(商品ID,activity)
     * */
    public void showDetail(int goodId,Context context) {
        // Both fields must be set before any dialog or task is built, since all later steps read
        // them.
        this.goodId=goodId;
        this.context=context;

        showDetailDialog();
    }
}

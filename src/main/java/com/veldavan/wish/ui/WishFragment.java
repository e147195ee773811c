/*
 * Drives the screen for a voice wish check: it binds the layout's views, shows each wish's
 * question and answer tips, and switches the record button and wave view between recording and
 * waiting. Content arrives through onWishContentUpdate. Then onWishVerify picks one wish, builds
 * its step titles and shows its first item, and onWishItemVerify, onWishItemCompleted and
 * onWishItemReset move through the items. Recording starts and stops through the IWishCallBack
 * given to setWishTriggerCallBack, which must be set before the button is touched. The verify,
 * loading and timer hooks hide the progress view, disable the button and refresh the countdown
 * text.
 */
package com.veldavan.wish.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.text.Html;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.veldavan.face.ToygerConfig;
import com.veldavan.face.camera.utils.DisplayUtil;
import com.veldavan.face.log.RecordService;
import com.veldavan.face.ui.overlay.CommAlertOverlay;
import com.veldavan.face.ui.toyger.FaceShowFragment;
import com.veldavan.wish.R;
import com.veldavan.wish.api.IDTWishFragment;
import com.veldavan.wish.widget.RecordingProgress;
import com.veldavan.wish.widget.VoiceView;
import com.veldavan.wish.widget.WishRecordView;
import com.veldavan.wish.widget.WishStepLayout;

import java.util.ArrayList;
import java.util.List;

import wishverify.WaveMode;
import wishverify.UpDownWave;
import wishverify.LeftRightWave;
import wishverify.WishText;

public class WishFragment extends FaceShowFragment implements IDTWishFragment {
    public TextView mTopTitle;
    public WishRecordView mRecordingBtn;
    public RecordingProgress mRecordingProgress;
    public VoiceView voiceView;
    public TextView voiceTipsView;
    public WishStepLayout stepView;
    public TextView mWishTipTitle;
    public TextView mWishTipsText;
    public TextView mReadText;
    public LinearLayout mVoiceRegisterLayout;
    public TextView mReadCode;
    /**
     * Set only by setWishTriggerCallBack; the touch listener dereferences it without a null check.
     */
    public IWishCallBack wishCallBack;
    public int currentWishIndex;
    /**
     * Mode, items and current item of the wish chosen in onWishVerify; onWishItemVerify,
     * onWishItemCompleted and updateWishItem read them, so they are valid only after that call.
     */
    public WishMode currentWishMode;
    public List<Item> currentWishItems;
    public Item currentItem;
    /**
     * Replaced wholesale by onWishContentUpdate, which must run before onWishVerify indexes into
     * it.
     */
    public List<Wish> wishes;

    public int getLayoutID() {
        return R.layout.dtf_layout_wish;
    }

    @Override
    public void initView() {
        super.initView();
        mTopTitle = (TextView) findViewById(R.id.top_bar_title);
        mWishTipTitle = (TextView) findViewById(R.id.wish_tip_title);
        mWishTipsText = (TextView) findViewById(R.id.wish_tip_text_view);
        mReadText = (TextView) findViewById(R.id.read_text);
        voiceView = (VoiceView) findViewById(R.id.voice_view);
        voiceTipsView = (TextView) findViewById(R.id.voice_tips_view);
        // The thirteen values passed to voiceView.a form a sequence mirrored around 40, so
        // changing one side without the other breaks that symmetry.
        voiceView.addBar(18);
        voiceView.addBar(12);
        voiceView.addBar(4);
        voiceView.addBar(4);
        voiceView.addBar(18);
        voiceView.addBar(30);
        voiceView.addBar(40);
        voiceView.addBar(30);
        voiceView.addBar(18);
        voiceView.addBar(4);
        voiceView.addBar(4);
        voiceView.addBar(12);
        voiceView.addBar(18);
        mRecordingBtn = (WishRecordView) findViewById(R.id.recording_btn);
        mRecordingBtn.setRecordCallBack(touchListener);
        mRecordingProgress = (RecordingProgress) findViewById(R.id.recording_progress);
        stepView = (WishStepLayout) findViewById(R.id.step_view);
        // The animator is started here and cancelled again in onVerifyBegin and onDestroy.
        if (mRecordingProgress.animator != null) {
            mRecordingProgress.animator.start();
        }
        mVoiceRegisterLayout = (LinearLayout) findViewById(R.id.voice_register_layout);
        mReadCode = (TextView) findViewById(R.id.read_code);

        // The overlay style is applied only while the fragment is attached to an activity.
        if (getActivity() != null) {
            CommAlertOverlay overlay = (CommAlertOverlay) findViewById(R.id.message_box_overlay);
            overlay.updateStyle(20,18,20,20);
        }
    }

    public WishRecordView.RecordCallBack touchListener = new WishRecordView.RecordCallBack() {
        @Override
        public void onStartRecord() {
            // While a message box is up, the press is logged as blocked and neither the callback
            // nor the UI is touched.
            if (hasShowMessageBox()) {
                RecordService.getInstance().recordEvent(3, "msg", new String[]{"type", "onStartRecordBlocked", "reason", "messageBoxShowing"});
                return;
            }
            // The UI switches to recording only when the callback reports that recording actually
            // started.
            boolean isRecord = wishCallBack.startRecordWish();
            if (isRecord) {
                changeUIToRecord();
            }
        }

        @Override
        public void onEndRecord() {
            // Likewise the wait state is shown only if the callback confirms recording ended.
            boolean isEndRecord = wishCallBack.endRecordWish();
            if (isEndRecord) {
                changeUIToWait();
            }
        }
    };

    public void changeUIToRecord() {
        String text = getResString(R.string.dtf_wish_recording);
        mWishTipTitle.setText(text);
        mRecordingBtn.setText(text);
        voiceView.setVisibility(View.VISIBLE);
        // start the voice wave animation unless it is already running
        if (!voiceView.running) {
            // running is set before the animation starts, and changeUIToWait clears it, so a second
            // call while running does nothing and a call after waiting restarts the wave.
            voiceView.running = true;
            if (voiceView.mode == WaveMode.UP_DOWN) {
                // The UP_DOWN branch runs the animator forever with duration; the LEFT_RIGHT branch
                // posts LeftRightWave on handler and keeps it in waveRunnable so changeUIToWait can
                // remove it.
                voiceView.animator.setDuration(voiceView.duration);
                voiceView.animator.setRepeatMode(ValueAnimator.RESTART);
                voiceView.animator.setRepeatCount(ValueAnimator.INFINITE);
                voiceView.animator.addUpdateListener(new UpDownWave(voiceView));
                voiceView.animator.start();
            } else if (voiceView.mode == WaveMode.LEFT_RIGHT) {
                LeftRightWave waveRunnable = new LeftRightWave(voiceView);
                voiceView.waveRunnable = waveRunnable;
                voiceView.handler.post(waveRunnable);
            }
        }
        voiceTipsView.setText(R.string.dtf_wish_voice_record_tips);
    }

    public void changeUIToWait() {
        voiceTipsView.setText(R.string.dtf_wish_voice_quiet_tips);
        mRecordingBtn.setText(getResString(R.string.dtf_wish_hold_record));
        // stop the voice wave animation
        voiceView.running = false;
        if (voiceView.waveRunnable != null) {
            voiceView.handler.removeCallbacks(voiceView.waveRunnable);
        }
        voiceView.animator.cancel();
        voiceView.animator.removeAllUpdateListeners();
        voiceView.setVisibility(View.GONE);
        mWishTipTitle.setText(getResString(R.string.dtf_wish_record_tips));
    }

    @Override
    public void onWishContentUpdate(WishContent wishContent) {
        this.wishes = wishContent.getWishes();
    }


    public String getResString(int res_id) {
        // Resolves through the root view's context, so it needs the inflated view.
        return super.mRootView.getContext().getString(res_id);
    }

    @Override
    public void onWishVerify(int index) {
        // A negative index is ignored; otherwise the index must be within wishes.
        if (index < 0) {
            return;
        }
        currentWishIndex = index;
        Wish wish = wishes.get(index);
        if (wish == null) {
            return;
        }
        currentWishMode = wish.getWishMode();
        mTopTitle.setText(wish.getWishTitle());
        currentWishItems = wish.getContent();
        List<String> stepTitles = new ArrayList<>();
        for (int i = 0; i < currentWishItems.size(); i++) {
            Item item = currentWishItems.get(i);
            if (i == 0) {
                currentItem = item;
                // Each newly chosen wish records "1" as the current multifactor value when its
                // first item is taken.
                ToygerConfig.getInstance().setMultifactorCurrent(String.valueOf(1));
            }
            String modeTips;
            Context modeContext = getActivity();
            if (modeContext != null) {
                // Step title is mode tip plus sequence tip: ordinals 0 and 1 have their own tips,
                // 2 and 3 share the code tip. For example, a three-item wish with ordinal 1 gets
                // the QA tip followed by the one, two and three labels.
                switch (currentWishMode.ordinal()) {
                    case 0:
                        modeTips = modeContext.getString(R.string.dtf_wish_follow_mode_tips);
                        break;
                    case 1:
                        modeTips = modeContext.getString(R.string.dtf_wish_qa_mode_tips);
                        break;
                    case 2:
                    case 3:
                        modeTips = modeContext.getString(R.string.dtf_wish_code_mode_tips);
                        break;
                    default:
                        modeTips = "";
                        break;
                }
            } else {
                modeTips = "";
            }
            String sequenceTips;
            Context sequenceContext = getActivity();
            if (sequenceContext != null) {
                // Only the first three items get a sequence label; a fourth and later get the mode
                // tip alone.
                if (i == 0) {
                    sequenceTips = sequenceContext.getString(R.string.dtf_wish_step_num_one_text);
                } else if (i == 1) {
                    sequenceTips = sequenceContext.getString(R.string.dtf_wish_step_num_two_text);
                } else if (i == 2) {
                    sequenceTips = sequenceContext.getString(R.string.dtf_wish_step_num_three_text);
                } else {
                    sequenceTips = "";
                }
            } else {
                sequenceTips = "";
            }
            stepTitles.add(modeTips + sequenceTips);
        }
        stepView.setStepTitles(stepTitles);
        // With an empty item list currentItem is not reassigned here, so the guard only skips when
        // no item was ever set.
        if (currentItem != null) {
            updateWishItem(currentItem);
        }

    }

    @Override
    public void onWishItemVerify(int index) {
        // Negative indexes and null items are ignored; an index past the list end is not checked.
        if (index < 0 || currentWishItems.get(index) == null) {
            return;
        }
        currentItem = currentWishItems.get(index);
        updateWishItem(currentItem);
    }

    @Override
    public void onWishItemCompleted(int index) {
        int size = currentWishItems.size();
        // stepView.a() runs only for indexes below the item count, so a completion index at or
        // past the end changes nothing.
        if (index < size) {
            stepView.markNextDone();
        }
    }

    @Override
    public void onWishItemReset() {
        // Redraws the current item before returning to the wait state, which also stops the wave
        // view.
        if (currentItem != null) {
            updateWishItem(currentItem);
        }
        changeUIToWait();
    }


    @Override
    public void onRetry(int retryCount) {
        super.onRetry(retryCount);

    }

    @Override
    public void onVerifyBegin() {
        super.onVerifyBegin();
        if (mRecordingProgress != null) {
            // INVISIBLE keeps the progress view's layout space, so surrounding views do not shift
            // when it hides.
            mRecordingProgress.setVisibility(View.INVISIBLE);
            if (mRecordingProgress.animator != null) {
                mRecordingProgress.animator.cancel();
            }
        }
    }

    @Override
    public void onVerifyEnd() {
        super.onVerifyEnd();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mRecordingProgress != null && mRecordingProgress.animator != null) {
            mRecordingProgress.animator.cancel();
        }
    }

    @Override
    public void showWaveLoading() {
        startWaveLoading();
    }

    @Override
    public void startWaveLoading() {
        super.startWaveLoading();
        if (mWishTipTitle != null) {
            mWishTipTitle.setVisibility(View.INVISIBLE);
        }
        if (mWishTipsText != null) {
            mWishTipsText.setVisibility(View.INVISIBLE);
        }
        // The button stays disabled until onWishStatusEnable runs.
        if (mRecordingBtn != null) {
            mRecordingBtn.setEnabled(false);
        }
    }

    @Override
    public void hideWaveLoading() {
        stopWaveLoading();
    }

    @Override
    public void onUILoadSuccess() {
        super.onUILoadSuccess();
    }

    @Override
    public void onWishStatusEnable() {
        mRecordingBtn.setEnabled(true);
    }

    @Override
    public void onWishStatusDisable() {
        mRecordingBtn.setEnabled(false);
    }

    @Override
    public void setWishTriggerCallBack(IWishCallBack callBack) {
        this.wishCallBack = callBack;

    }


    @Override
    public void onTimeChanged(int time, int secendTime) {
        // The shown value is one less than the reported time, e.g. 10 becomes 9, and passing true
        // routes it through i.a.
        updateWishItemTimeTips(time - 1, true);
    }

    public int wishUiFix(int width, int height) {
        // Caps the aspect at 1.8: 1080x1920 has ratio 1.78, so width becomes 1920/1.8 = 1066;
        // 1080x2340 has ratio 2.17 and keeps 1080.
        float ratio = (float) height / width;
        float graph_v_ratio = 1.8F;
        if (ratio < graph_v_ratio) {
            width = (int) (height / graph_v_ratio);
        }
        return width;
    }

    @Override
    public void onCameraSizeChanged(double width, double height) {
        super.onCameraSizeChanged(width, height);
        View faceGraphView = findViewById(R.id.toyger_face_circle_hole_view);
        if (faceGraphView != null) {
            View wishContainerView = findViewById(R.id.wish_tip_container);
            if (wishContainerView != null) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) wishContainerView.getLayoutParams();
                // The tip container is placed below the face graph using the smaller of its two
                // sides plus 15 dp; a 900x1000 graph gives 900 px plus 15 dp.
                int targetHeight = faceGraphView.getWidth() > faceGraphView.getHeight() ?
                        faceGraphView.getHeight() : faceGraphView.getWidth();
                layoutParams.topMargin = targetHeight + DisplayUtil.dip2px(wishContainerView.getContext(), 15);
            }
        }
    }

    // Fills the time placeholder of the answer title and highlights the answer type.
    public void updateWishItemTimeTips(int time, boolean modify_ui) {
        // At item load the time is inserted as plain text; only the timer path passes it through
        // i.a.
        String tips = currentItem.getAnswerTitle().replace("%时间%", modify_ui ? WishText.highlight(Integer.toString(time)) :
                String.valueOf(time));
        if (currentItem.getAnswerType() != null) {
            String key = currentItem.getAnswerType();
            // Every occurrence of the answer type in the tips is replaced by i.a of itself before
            // the HTML is rendered.
            tips = tips.replace(key, WishText.highlight(key));
        }
        mWishTipsText.setText(Html.fromHtml(tips));
    }

    public void updateWishItem(Item item) {
        if (item == null) {
            return;
        }
        updateWishItemTimeTips(item.getTime(), false);
        String itemContent = item.getQuestion();
        String codeReplaceKey = item.getAnswerType();
        // When the question contains the answer type, the question is shown as HTML and the method
        // returns early, so the register layout and tip title are left as they were.
        if (codeReplaceKey != null) {
            String codeReplacedValue = WishText.highlight(codeReplaceKey);
            if (itemContent.contains(codeReplaceKey)) {
                mReadText.setText(Html.fromHtml(itemContent.replace(codeReplaceKey,
                        codeReplacedValue)));
                return;
            }
        }
        // Register mode shows the question in mReadCode inside the register layout; other modes
        // use mReadText, and the two are toggled so only one is visible.
        if (WishMode.REGISTER_MODE == currentWishMode) {
            mVoiceRegisterLayout.setVisibility(View.VISIBLE);
            mReadText.setVisibility(View.GONE);
            mReadCode.setText(itemContent);
        } else {
            mVoiceRegisterLayout.setVisibility(View.GONE);
            mReadText.setVisibility(View.VISIBLE);
            mReadText.setText(itemContent);
        }
        mWishTipTitle.setText(getResString(R.string.dtf_wish_record_tips));
    }
}

/*
 * Holds what the wish screen's recording needs: the context, the recording size, the shared
 * WishItemStatusTrace and the two possible recorders. serviceConnection sets evidenceProvider when
 * the evidence service binds and hands it voiceCallBack straight away, so its results reach the
 * same callback as the microphone path. It clears evidenceProvider on disconnect. Code that uses
 * evidenceProvider must allow null until onServiceConnected runs.
 */
package wishverify;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.veldavan.face.ui.toyger.IWishPresenter;
import com.veldavan.voice.api.IVoiceCallBack;
import com.veldavan.voice.api.VoiceFacade;
import com.veldavan.wish.evidence.EvidenceService;

/**
 * The recorders of the wish screen: the microphone alone (voiceFacade), or the screen evidence
 * service once it is bound (evidenceProvider); both answer voiceCallBack.
 */
public class WishRecordControl {
    public IWishPresenter.IWishControlCallback callback;
    public Context context;
    /** The size of the screen recording. */
    public int width;
    public int height;
    public boolean isBinding;
    public WishItemStatusTrace statusTrace;
    public EvidenceService.EvidenceProvider evidenceProvider;
    public VoiceFacade voiceFacade;
    public boolean needScreenEvidence;
    public IVoiceCallBack voiceCallBack;

    public ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is cast directly, so the bound service must return an
            // EvidenceService.EvidenceProvider from onBind.
            evidenceProvider = (EvidenceService.EvidenceProvider) service;
            evidenceProvider.setVoiceCallBack(voiceCallBack);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Cleared so later calls see that the provider is gone after the service drops.
            evidenceProvider = null;
        }
    };

    public WishRecordControl(Context context, WishItemStatusTrace statusTrace, IVoiceCallBack voiceCallBack,
                             boolean needScreenEvidence) {
        this.context = context;
        this.statusTrace = statusTrace;
        this.voiceCallBack = voiceCallBack;
        this.needScreenEvidence = needScreenEvidence;
    }
}

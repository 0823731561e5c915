package org.ixsadex.airforceleaders.view.common;

import android.app.Fragment;

/**
 * Helper class to trigger listener upon completion
 */
public class CompletableFragment extends Fragment {
    /**
     * Optional. With no listener set, dispatchComplete drops the response. Its type is whatever
     * the subclass passes.
     */
    protected ICompleteListener completeListener = null;

    public void setCompleteListener(ICompleteListener listener) {
        completeListener = listener;
    }
    
    // dispatch complete callback if a listener is set
    protected void dispatchComplete(Object response) {
        if(completeListener!=null) {
            completeListener.onComplete(response);
        }
    }

    public interface ICompleteListener {
        void onComplete(Object responseObject);
    }
}

/*
 * Negative button of the resubmit dialog: it sends the don't-resend message, then clears both
 * pending messages so onFormResubmission can ask again.
 */
package unnamed;

import android.content.DialogInterface;

class FormResubmitRetryListener implements DialogInterface.OnClickListener
{
	final BrowserWebViewClient owner;
	
    FormResubmitRetryListener(BrowserWebViewClient owner)
    {
        this.owner = owner;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        if (owner.pendingFormMessage_ != null)
        {
            owner.pendingFormMessage_.sendToTarget();
            owner.pendingFormMessageOnOk_ = null;
            owner.pendingFormMessage_ = null;
        }
    }
}

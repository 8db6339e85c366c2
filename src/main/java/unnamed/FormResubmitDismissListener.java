/*
 * Closing the resubmit dialog sends the don't-resend message and clears both pending messages, so
 * a later prompt can open; the null check prevents a second send.
 */
package unnamed;

import android.content.DialogInterface;

class FormResubmitDismissListener implements DialogInterface.OnCancelListener
{
	final BrowserWebViewClient owner;
	
    FormResubmitDismissListener(BrowserWebViewClient owner)
    {
        this.owner = owner;
    }
    
    @Override
    public void onCancel(DialogInterface dialog)
    {
        if (owner.pendingFormMessage_ != null)
        {
            owner.pendingFormMessage_.sendToTarget();
            owner.pendingFormMessageOnOk_ = null;
            owner.pendingFormMessage_ = null;
        }
    }
}

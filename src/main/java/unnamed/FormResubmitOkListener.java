/*
 * OK button of the resubmit dialog: it sends the resend message so the form is posted again, then
 * clears both fields so a new prompt can appear.
 */
package unnamed;

import android.content.DialogInterface;

class FormResubmitOkListener implements DialogInterface.OnClickListener
{
	final BrowserWebViewClient owner;
	
    FormResubmitOkListener(BrowserWebViewClient owner)
    {
        this.owner = owner;
    }
    
    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        if (owner.pendingFormMessageOnOk_ != null)
        {
            owner.pendingFormMessageOnOk_.sendToTarget();
            owner.pendingFormMessageOnOk_ = null;
            owner.pendingFormMessage_ = null;
        }
    }
}

package unnamed;

import android.webkit.WebView;

class ScrollRestorer implements Runnable
{
	final BrowserWebViewClient owner;
	private final WebView webView;
	
    ScrollRestorer(BrowserWebViewClient owner, WebView webView)
    {
        this.owner = owner;
        this.webView = webView;
    }
    
    @Override
    public void run()
    {
		float curHeight = webView.getContentHeight();
		int scrollXTarget;
		int scrollYTarget;

		if (webView.getWidth() == owner.state_.pageWidth_)
		{
			scrollXTarget = Math.round(owner.state_.scrollX_);
			scrollYTarget = Math.round(owner.state_.scrollY_);
		}
		else
		{
			float factor = owner.state_.scrollY_ / owner.state_.contentHeight_;
			scrollYTarget = Math.round(curHeight * factor);
			scrollXTarget = Math.round(owner.state_.scrollX_ * factor);
		}

		if ((scrollXTarget != webView.getScrollX()) || (scrollYTarget != webView.getScrollY()))
		{
			try
			{
				webView.scrollTo(scrollXTarget, scrollYTarget);
			}
			catch (Exception e)
			{
				
			}
		}

		owner.restoreScroll(webView);
    }
}

/*
 * One delayed step of scroll restoration: it scrolls toward the tab's saved position, then calls
 * restoreScroll to schedule the next step or end the loop.
 */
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

		if (webView.getWidth() == owner.state_.pageWidth)
		{
			scrollXTarget = Math.round(owner.state_.scrollX);
			scrollYTarget = Math.round(owner.state_.scrollY);
		}
		else
		{
			// After a width change, Y keeps the same fraction of content height; e.g. scrollY 500
			// of height 2000 becomes 750 on a page 3000 high. X scales with the width.
			float factor = owner.state_.scrollY / owner.state_.contentHeight;
			scrollYTarget = Math.round(curHeight * factor);
			scrollXTarget = Math.round(owner.state_.scrollX * webView.getWidth() / owner.state_.pageWidth);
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

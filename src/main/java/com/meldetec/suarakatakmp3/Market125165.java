/*
 * Same store-link routing as Market113194, but driven by the Market125165_sublink string resource.
 * Each branch builds its links from that single resource value.
 */
package com.meldetec.suarakatakmp3;

import android.content.Context;
import android.widget.Toast;

public class Market125165
{
    public void runIntent(Context context)
    {
        String sublink = context.getApplicationContext().getResources().getString(R.string.Market125165_sublink);
        if (MarketLinks.isAmazon())
        {
            String amazon_id = MarketLinks.getAmazonAppId(sublink);
            // getAmazonAppId returning an empty string falls back to a short toast rather than
            // opening a link.
            if (amazon_id.length() > 0)
            {
                MarketLinks.openLink(context, "amzn://apps/" + amazon_id, "http://www.amazon.com/gp/mas/dl/" + amazon_id);
            }
            else
            {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else if (MarketLinks.isCustomStore())
        {
            String url = MarketLinks.getStoreAppId(context, sublink);
            // On a custom store, getStoreAppId's result is used as both arguments to openLink.
            if ( url!=null && !url.equals("") )
                MarketLinks.openLink(context, url, url);
        }
        else
        {
            // A sublink starting with neither "details?" nor "developer?", such as "search?q=x",
            // gets no "apps/" segment in the web URL.
            MarketLinks.openLink(context, "market://" + sublink, "http://play.google.com/store/" + (sublink.startsWith("details?") || sublink.startsWith("developer?") ? "apps/" : "") + sublink);
        }
    }
}

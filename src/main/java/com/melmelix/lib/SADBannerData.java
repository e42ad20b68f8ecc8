package com.melmelix.lib;

import java.io.Serializable;

/** One banner of an ad answer; SADView keeps a list of them in its saved state. */
public class SADBannerData implements Serializable {

    /**
     * Every field must stay serializable, since the list goes into a saved-state Bundle.
     */
    public String appPackage;
    public String html;
    public String appId;
}

// Stand-in for the Facebook Audience Network SDK, which is not available here.
// It serves no ad and asks nothing of a server.
package com.facebook.ads;

public interface Ad {
}

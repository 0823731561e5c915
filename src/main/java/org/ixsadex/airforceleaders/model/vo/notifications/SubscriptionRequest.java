/*
 * Pairs a user id with a topic list that starts out empty.
 */
package org.ixsadex.airforceleaders.model.vo.notifications;

import java.util.ArrayList;
import java.util.List;

public class SubscriptionRequest {

    public String userId;
    public List<String> topics = new ArrayList<>();
}

// Stand-in for the Atlas UI kit's Atlas class: only its participant provider, which names users
// for the conversation list.
package com.layer.atlas;

public class Atlas {
    public interface ParticipantProvider {
        /**
         * The name to show for the user.
         */
        String getName(String userId);
    }
}

// Stand-in for the Layer SDK authentication listener: hears the client's nonce challenge, which it
// answers with LayerClient.answerAuthenticationChallenge(identityToken).
package com.layer.sdk.listeners;

import com.layer.sdk.LayerClient;

public interface LayerAuthenticationListener {
    void onAuthenticationChallenge(LayerClient client, String nonce);
}

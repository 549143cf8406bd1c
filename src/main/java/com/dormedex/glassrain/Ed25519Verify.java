package com.dormedex.glassrain;

import org.bouncycastle.crypto.params.Ed25519PublicKeyParameters;
import org.bouncycastle.crypto.signers.Ed25519Signer;

/** Ed25519 signature check over raw key, message and signature bytes (Bouncy Castle). */
final class Ed25519Verify {
    private Ed25519Verify() {}

    /** True only for a valid signature; a malformed key or signature of any length gives false. */
    static boolean verify(byte[] pub, byte[] msg, byte[] sig) {
        try {
            Ed25519Signer signer = new Ed25519Signer();
            signer.init(false, new Ed25519PublicKeyParameters(pub, 0));
            signer.update(msg, 0, msg.length);
            return signer.verifySignature(sig);
        } catch (RuntimeException e) {
            return false;
        }
    }
}

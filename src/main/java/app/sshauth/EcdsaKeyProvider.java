package app.sshauth;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.interfaces.ECPrivateKey;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import util.IoUtils;

import org.apache.sshd.server.keyprovider.AbstractGeneratorHostKeyProvider;
import org.bouncycastle.jcajce.provider.asymmetric.util.EC5Util;

/**
 * ECDSA host key kept as a PKCS#8 PEM file ("-----BEGIN PRIVATE KEY-----"); the public key is
 * worked out from the private one.
 */
public class EcdsaKeyProvider extends AbstractGeneratorHostKeyProvider {

    public EcdsaKeyProvider(String path) {
        super(path);
    }

    @Override
    protected KeyPair doReadKeyPair(InputStream is) throws Exception {
        String pem = new String(readAll(is), StandardCharsets.US_ASCII);
        String base64 = pem.replaceAll("-----[^-]+-----", "").replaceAll("\\s", "");
        KeyFactory keyFactory = KeyFactory.getInstance("EC");
        ECPrivateKey privateKey = (ECPrivateKey) keyFactory.generatePrivate(
                new PKCS8EncodedKeySpec(Base64.getDecoder().decode(base64)));
        return new KeyPair(publicKeyOf(keyFactory, privateKey), privateKey);
    }

    @Override
    protected void doWriteKeyPair(KeyPair kp, OutputStream os) throws Exception {
        PrivateKey key = kp.getPrivate();
        String pem = "-----BEGIN PRIVATE KEY-----\n"
                + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(key.getEncoded())
                + "\n-----END PRIVATE KEY-----\n";
        os.write(pem.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * The public point is the curve's generator multiplied by the private value.
     */
    private static PublicKey publicKeyOf(KeyFactory keyFactory, ECPrivateKey privateKey) throws Exception {
        ECParameterSpec params = privateKey.getParams();
        org.bouncycastle.math.ec.ECPoint q = EC5Util.convertPoint(params, params.getGenerator())
                .multiply(privateKey.getS()).normalize();
        return keyFactory.generatePublic(new ECPublicKeySpec(EC5Util.convertPoint(q), params));
    }

    private static byte[] readAll(InputStream is) {
        byte[] buffer = new byte[8192];
        return java.util.Arrays.copyOf(buffer, IoUtils.read(is, buffer));
    }
}

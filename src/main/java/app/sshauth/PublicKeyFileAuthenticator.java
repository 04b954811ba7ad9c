/*
 * Checks SSH public-key logins against key files listed in connection profiles, as an Apache SSHD
 * PublickeyAuthenticator. authenticate takes the first profile whose user name matches the login.
 * For each of that profile's key files, it reads a length-prefixed algorithm name and hands the
 * rest of the file to decodePublicKey. The rebuilt key is then compared with the offered key,
 * field by field, through keysEqual. The profile list is shared state, changed through the
 * synchronized add and remove methods. parseKeyLine is a separate static helper that splits a text
 * key line and reports the result through KeyLineHandler callbacks.
 */
package app.sshauth;

import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.interfaces.DSAParams;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.DSAPublicKeySpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

import storage.ConnectionProfile;
import storage.KeyEntry;
import util.IoUtils;
import util.DeviceUtils;

import org.apache.sshd.common.SshException;
import org.apache.sshd.common.util.SecurityUtils;
import org.apache.sshd.server.PublickeyAuthenticator;
import org.apache.sshd.server.session.ServerSession;
import org.bouncycastle.jce.ECNamedCurveTable;
import org.bouncycastle.jce.ECPointUtil;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.jce.spec.ECNamedCurveParameterSpec;
import org.bouncycastle.jce.spec.ECNamedCurveSpec;

public class PublicKeyFileAuthenticator implements PublickeyAuthenticator {
    /**
     * Order matters here, because authenticate stops at the first profile whose user name matches.
     */
    private final List<ConnectionProfile> entries = new ArrayList<>();

    private int readInt(byte[] bytes) {
        return readIntAt(bytes, 0);
    }

    /**
     * Reads four bytes as a big-endian signed int; for example 00 00 00 07 gives 7, and a first
     * byte of 0x80 or more gives a negative value.
     */
    private int readIntAt(byte[] bytes, int index) {
        return ((bytes[index] & 0xff) << 24) | ((bytes[index + 1] & 0xff) << 16) |
                ((bytes[index + 2] & 0xff) << 8) | (bytes[index + 3] & 0xff);
    }

    /**
     * Like the other equality helpers, this first lets Objects.equals settle identical keys or two
     * nulls, then returns false if only one is null, and only then compares the key's components.
     */
    public static boolean dsaKeysEqual(DSAPublicKey k1, DSAPublicKey k2) {
        if (Objects.equals(k1, k2)) {
            return true;
        }
        if ((k1 == null) || (k2 == null)) {
            return false;
        }
        if (!Objects.equals(k1.getY(), k2.getY())) {
            return false;
        }
        return dsaParamsEqual(k1.getParams(), k2.getParams());
    }

    public static boolean dsaParamsEqual(DSAParams p1, DSAParams p2) {
        if (Objects.equals(p1, p2)) {
            return true;
        }
        if ((p1 == null) || (p2 == null)) {
            return false;
        }
        if (!Objects.equals(p1.getG(), p2.getG())) {
            return false;
        }
        if (!Objects.equals(p1.getP(), p2.getP())) {
            return false;
        }
        return Objects.equals(p1.getQ(), p2.getQ());
    }

    public static boolean ecKeysEqual(ECPublicKey k1, ECPublicKey k2) {
        if (Objects.equals(k1, k2)) {
            return true;
        }
        if ((k1 == null) || (k2 == null)) {
            return false;
        }

        if (!Objects.equals(k1.getW(), k2.getW())) {
            return false;
        }

        return ecParamsEqual(k1.getParams(), k2.getParams());
    }

    /**
     * Two parameter sets count as equal when order, cofactor, generator point and curve all match,
     * even if the objects are of different classes.
     */
    public static boolean ecParamsEqual(ECParameterSpec p1, ECParameterSpec p2) {
        if (Objects.equals(p1, p2)) {
            return true;
        }
        if ((p1 == null) || (p2 == null)) {
            return false;
        }

        if (!Objects.equals(p1.getOrder(), p2.getOrder())) {
            return false;
        }

        if (p1.getCofactor() != p2.getCofactor()) {
            return false;
        }

        if (!Objects.equals(p1.getGenerator(), p2.getGenerator())) {
            return false;
        }

        return Objects.equals(p1.getCurve(), p2.getCurve());
    }

    /**
     * Keys of different families, such as an RSA key against an EC key, always compare unequal.
     */
    private boolean keysEqual(PublicKey expected, PublicKey actual) {
        if ((expected instanceof RSAPublicKey) && (actual instanceof RSAPublicKey)) {
            return rsaKeysEqual((RSAPublicKey) expected, (RSAPublicKey) actual);
        } else if ((expected instanceof DSAPublicKey) && (actual instanceof DSAPublicKey)) {
            return dsaKeysEqual((DSAPublicKey) expected, (DSAPublicKey) actual);
        } else if ((expected instanceof ECPublicKey) && (actual instanceof ECPublicKey)) {
            return ecKeysEqual((ECPublicKey) expected, (ECPublicKey) actual);
        } else {
            return false;
        }
    }

    public static boolean rsaKeysEqual(RSAPublicKey k1, RSAPublicKey k2) {
        if (Objects.equals(k1, k2)) {
            return true;
        }
        if ((k1 == null) || (k2 == null)) {
            return false;
        }

        if (!Objects.equals(k1.getPublicExponent(), k2.getPublicExponent())) {
            return false;
        }

        return Objects.equals(k1.getModulus(), k2.getModulus());
    }

    // The first parameter is not used; the named curve is given by the second one
    private PublicKey decodeEcPublicKey(String curve, String curveName, byte[] q)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        // The curve table is looked up by its standard name, such as "P-256", and converted to a
        // JCA spec so the encoded point can be decoded on that curve; a new BouncyCastle provider
        // instance is created on each call.
        ECNamedCurveParameterSpec ap = ECNamedCurveTable.getParameterSpec(curveName);
        ECParameterSpec params = new ECNamedCurveSpec(ap.getName(), ap.getCurve(), ap.getG(), ap.getN());
        ECPoint Q = ECPointUtil.decodePoint(params.getCurve(), q);
        ECPublicKeySpec pubKeySpec = new ECPublicKeySpec(Q, params);
        KeyFactory kf = KeyFactory.getInstance("ECDH", new BouncyCastleProvider());
        return kf.generatePublic(pubKeySpec);
    }

    /**
     * Blank lines and lines starting with '#' trigger onSkip; a line with no space after the
     * algorithm is only logged and reaches neither callback.
     */
    public static void parseKeyLine(String line, KeyLineHandler handler) {
        String trimmed = DeviceUtils.normalize(line);

        if (DeviceUtils.isBlank(trimmed) || (trimmed.charAt(0) == '#')) {
            handler.onSkip();
            return;
        }

        int sepPos = trimmed.indexOf(' ');
        if (sepPos <= 0) {
            Log.e("TAG", "Bad format (no key data delimiter): " + trimmed);
            return;
        }

        // If the data field has no following space, the data runs to the end of the line and there
        // is no comment.
        int commentPos = trimmed.indexOf(' ', sepPos + 1);
        if (commentPos <= sepPos) {
            commentPos = trimmed.length();
        }


        String algo = trimmed.substring(0, sepPos);
        boolean valid = "ssh-dss".equals(algo)
                || "ssh-rsa".equals(algo)
                || "ecdsa-sha2-nistp256".equals(algo)
                || "ecdsa-sha2-nistp384".equals(algo)
                || "ecdsa-sha2-nistp521".equals(algo);
        if (!valid) {
            handler.onKeyData(false, algo, null, null);
            return;
        }
        String dataLine = trimmed.substring(sepPos, commentPos).trim();
        // A comment is kept only if at least one character follows the space: for "ssh-rsa AAAA x"
        // (length 14, commentPos 12), 12 < 13, so the comment is "x".
        String comment = (commentPos < (trimmed.length() - 1)) ? trimmed.substring(commentPos + 1).trim() : null;
        // Flag 0 is Android's default Base64 mode; malformed input makes decode throw
        // IllegalArgumentException, which reaches the caller before any callback runs.
        byte[] data = Base64.decode(dataLine, 0);
        handler.onKeyData(true, algo, data, comment);
    }

    /**
     * Duplicates are detected with ConnectionProfile.equals, so a profile equal to one already
     * present is not added twice.
     */
    public synchronized void addEntry(ConnectionProfile entry) {
        if (!entries.contains(entry)) {
            entries.add(entry);
        }
    }

    @Override
    public boolean authenticate(String username, PublicKey key, ServerSession session) {

        Log.d("TAG", "Pubkey=" + key.getAlgorithm() + ", encoded=" + Arrays.toString(key.getEncoded()));
        // The first matching key in that profile's list returns true immediately.
        for (ConnectionProfile pc : entries) {
            // Profiles are matched by comparing getUsername() against the login user name.
            if (!pc.getUsername().equals(username)) {
                continue;
            }
            for (KeyEntry keyEntry : pc.getKeys()) {

                ByteArrayInputStream in = null;
                FileInputStream keyFileInput = null;
                try {
                    File f = new File(keyEntry.getKeyPath());
                    keyFileInput = new FileInputStream(f);
                    // The whole file is read into memory, with the buffer sized from the file
                    // length.
                    int keyLength = (int) f.length();
                    byte[] keyData = new byte[keyLength];
                    IoUtils.readFully(keyFileInput, keyData);
                    in = new ByteArrayInputStream(keyData);


                    byte[] tmp = new byte[4];
                    IoUtils.readFully(in, tmp);
                    // The file holds a four-byte length, the algorithm name, and then the key
                    // body. A negative length passes this check, but then fails when the array is
                    // allocated, and the catch below skips the key.
                    int algoLen = readInt(tmp);
                    if (algoLen > keyLength) {
                        throw new Exception("Invalid key alg length");
                    }
                    byte[] algo = new byte[algoLen];
                    IoUtils.readFully(in, algo);
                    String keyAlgo = new String(algo);

                    // The body is what remains after the 4-byte length and the name; for a
                    // 100-byte file naming "ssh-rsa" (7 bytes), it is 89 bytes.
                    keyLength -= 4;
                    keyLength -= algoLen;
                    byte[] keyBody = new byte[keyLength];
                    System.arraycopy(keyData, 4 + algoLen, keyBody, 0, keyLength);

                    // Any failure here, such as a missing file, a bad format or an unsupported
                    // algorithm, is swallowed by the catch, and the loop goes on to the next key
                    // file.
                    PublicKey expectedKey = decodePublicKey(keyAlgo, keyBody);
                    if (keysEqual(key, expectedKey)) {
                        return true;
                    }
                } catch (Exception e) {
                    // ignored
                } finally {
                    if (in != null) {
                        IoUtils.closeQuietly(in);
                    }
                    if (keyFileInput != null) {
                        IoUtils.closeQuietly(keyFileInput);
                    }
                }
            }
            // Only the first profile with this user name is checked
            break;
        }

        // None of the tested keys matched
        return false;
    }

    /**
     * Reads a 4-byte unsigned length followed by that many bytes, as a two's-complement
     * BigInteger.
     */
    public BigInteger readBigInteger(InputStream fin) {
        final byte[] tmpBuf = new byte[4];
        IoUtils.readFully(fin, tmpBuf);
        // Casting to int turns lengths of 2^31 or more negative; for example 0x80000000 becomes
        // -2147483648 and is rejected below.
        int itemLen = (int) readUnsignedInt(tmpBuf, 0);
        if (itemLen < 0) {
            throw new IllegalStateException("Bad item length: " + itemLen);
        }

        byte[] ib = new byte[itemLen];
        IoUtils.readFully(fin, ib);
        return new BigInteger(ib);
    }

    /**
     * Rebuilds a JCA key from a key body whose leading algorithm name has already been removed.
     * DSA bodies carry p, q, g and y in that order. RSA and ECDSA bodies carry two length-prefixed
     * fields: for RSA, the exponent and then the modulus; for ECDSA, a curve identifier and then
     * the encoded point.
     */
    public PublicKey decodePublicKey(String algo, byte[] data) throws SshException {
                ByteArrayInputStream fin = null;

                try {
                    if ("ssh-dss".equals(algo)) {
                        fin = new ByteArrayInputStream(data);
                        BigInteger p = readBigInteger(fin);
                        BigInteger q = readBigInteger(fin);
                        BigInteger g = readBigInteger(fin);
                        BigInteger y = readBigInteger(fin);

                        KeyFactory keyFactory = SecurityUtils.getKeyFactory("DSA");
                        DSAPublicKeySpec spec = new DSAPublicKeySpec(y, p, q, g);
                        return keyFactory.generatePublic(spec);
                    }

                    // For RSA the first field is the exponent, and for ECDSA it is the curve
                    // identifier, which decodeEcPublicKey does not use.
                    if ("ssh-rsa".equals(algo) || "ecdsa-sha2-nistp256".equals(algo) || "ecdsa-sha2-nistp384".equals(algo) || "ecdsa-sha2-nistp521".equals(algo)) {
                        fin = new ByteArrayInputStream(data);
                        byte[] algoBytes = new byte[4];
                        IoUtils.readFully(fin, algoBytes);
                        int length = readInt(algoBytes);
                        // Checks that the first field fits after its 4-byte length. A negative
                        // length passes this check and then fails when the array is allocated.
                        if (length > (data.length - 4)) {
                            throw new SshException("Invalid exponent length");
                        }
                        byte[] expBytes = new byte[length];
                        IoUtils.readFully(fin, expBytes);
                        String curve = new String(expBytes);

                        byte[] modulusBytes = new byte[4];
                        IoUtils.readFully(fin, modulusBytes);
                        final int modulusLen = readInt(modulusBytes);
                        // Checks that the second field fits in what is left; for 100 bytes of data
                        // and a 3-byte first field, at most 89 bytes are allowed.
                        if (modulusLen > (data.length - 4 - length - 4)) {
                            throw new SshException("Invalid modulus length");
                        }
                        byte[] buffer = new byte[modulusLen];
                        IoUtils.readFully(fin, buffer);
                        switch (algo) {
                            case "ssh-rsa":
                                BigInteger exponent = new BigInteger(curve.getBytes());
                                BigInteger modulus = new BigInteger(buffer);
                                KeyFactory keyFactory = SecurityUtils.getKeyFactory("RSA");
                                RSAPublicKeySpec spec = new RSAPublicKeySpec(modulus, exponent);
                                return keyFactory.generatePublic(spec);
                            case "ecdsa-sha2-nistp256":
                                return decodeEcPublicKey(curve, "P-256", buffer);
                            case "ecdsa-sha2-nistp384":
                                return decodeEcPublicKey(curve, "P-384", buffer);
                            case "ecdsa-sha2-nistp521":
                                return decodeEcPublicKey(curve, "P-521", buffer);
                        }
                    }
                    // Unknown algorithms end up here as an unchecked exception, while key-factory
                    // failures are wrapped in SshException below.
                    throw new IllegalStateException("Unsupported algorithm: " + algo);
                } catch (InvalidKeySpecException e) {
                    throw new SshException(e);
                } catch (NoSuchAlgorithmException e) {
                    throw new SshException(e);
                } catch (NoSuchProviderException e) {
                    throw new SshException(e);
                } finally {
                    if (fin != null) {
                        IoUtils.closeQuietly(fin);
                    }
                }
    }

    /**
     * Masks each byte into a long, so the result lies between 0 and 2^32 - 1 and never becomes
     * negative the way readIntAt can.
     */
    public long readUnsignedInt(byte[] data, int ofs) {
        return ((data[ofs] << 24) & 0xFF000000L) |
                ((data[ofs + 1] << 16) & 0x00FF0000L) |
                ((data[ofs + 2] << 8) & 0x0000FF00L) |
                (data[ofs + 3] & 0x000000FFL);
    }

    public synchronized void removeEntryByName(String name) {

        // Only the first matching profile is removed; the built-in "ssh" user too, so that a
        // changed profile replaces its stale entry.
        entries.stream().filter(entry -> entry.getUsername().equals(name)).findFirst()
                .ifPresent(this::removeEntry);
    }

    /**
     * Removes only the first entry equal to the given profile.
     */
    public synchronized void removeEntry(ConnectionProfile entry) {
        entries.remove(entry);
    }

    /**
     * onKeyData receives validAlgo false with null data and a null identifier for unsupported
     * algorithms. For supported ones it receives the decoded bytes and the optional trailing
     * comment.
     */
    public interface KeyLineHandler {
        void onKeyData(boolean validAlgo, String keyAlgo, byte[] encoded,
                       String keyIdentifier);

        void onSkip();
    }
}

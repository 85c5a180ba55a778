package it.ixnetec.smartfoxserver.licenseserver.security;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.security.AlgorithmParameterGenerator;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.InvalidParameterException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.spec.InvalidParameterSpecException;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPublicKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class SessionSecurityManager
{

    private static final int KEY_SIZE = 128;
    private static final int DH_PARAMS_SIZE = 512;

    private DHParameterSpec dhParams;

    private KeyPair dhKeyPair;
    private KeyAgreement dhKeyAgreement;

    private byte[] sharedSecret;

    private SecretKey secretKey;
    private Cipher enc, dec;

    public SessionSecurityManager()
    {
    }

    public void init()
            throws NoSuchAlgorithmException, InvalidParameterSpecException, InvalidAlgorithmParameterException, NoSuchProviderException
    {
        // Generates a public/private key pair for the client side
        // This will be used to generate also the shared secret

        // Get the params, used for the Diffie-Hellman key exchange
        AlgorithmParameterGenerator dhParamsGenerator = AlgorithmParameterGenerator.getInstance("DH", "SunJCE");
        dhParamsGenerator.init(DH_PARAMS_SIZE);

        dhParams = dhParamsGenerator.generateParameters().getParameterSpec(DHParameterSpec.class);

        // Get the key pair, used to generate the shared secret
        KeyPairGenerator dhKeysGen = KeyPairGenerator.getInstance("DH", "SunJCE");
        dhKeysGen.initialize(dhParams);

        dhKeyPair = dhKeysGen.generateKeyPair();
    }

    /**
     * Byte array format: [pLength:int][p:byte[]][gLength:int][g:byte[]][pubKeyYLength:int][pubKeyY:byte[]]
     * @param serverData
     */
    public void init(byte[] serverData) throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, GeneralSecurityException, LSSecurityException
    {
        // Instantiate BigIntegers for P and G for the DHParams creation
        // and the DH server public key

        // Wrap byte array in a ByteBuffer for easy extraction of the data
        ByteBuffer data = ByteBuffer.wrap(serverData);

        int pLen = data.getInt();

        byte[] pBytes = new byte[pLen];
        data.get(pBytes, 0, pLen);

        BigInteger p = new BigInteger(pBytes);

        int gLen = data.getInt();

        byte[] gBytes = new byte[gLen];
        data.get(gBytes, 0, gLen);

        BigInteger g = new BigInteger(gBytes);

        int serverPubKeyLen = data.getInt();
        byte[] serverPubKeyBytes = new byte[serverPubKeyLen];

        data.get(serverPubKeyBytes, 0, serverPubKeyLen);

        BigInteger serverPubKey = new BigInteger(serverPubKeyBytes);

        // DH Param object
        dhParams = new DHParameterSpec(p, g);

        // Get the key pair, used to generate the shared secret
        KeyPairGenerator dhKeysGen = KeyPairGenerator.getInstance("DH", "SunJCE");
        dhKeysGen.initialize(dhParams);

        dhKeyPair = dhKeysGen.generateKeyPair();

        generateSharedSecret(serverPubKey);

    }

    public void doPhase(BigInteger clientPublicKey)
            throws GeneralSecurityException, LSSecurityException
    {
        generateSharedSecret(clientPublicKey);
        generateNewSecretKey();
    }


    public static byte[] encrypt(byte[] data, byte[] keyData) throws GeneralSecurityException
    {
        Cipher cipher = Cipher.getInstance("ARCFOUR", "SunJCE");

        SecretKeySpec key = new SecretKeySpec(keyData, "ARCFOUR");
        cipher.init(Cipher.ENCRYPT_MODE, key);

        return cipher.doFinal(data);
    }

    public synchronized byte[] encrypt(byte[] data)
    {
        try
        {
            return enc.doFinal(data);

        }
        catch (Exception e)
        {
            // Reset the cipher state and signal failure
            try
            {
                if (enc != null) enc.init(Cipher.ENCRYPT_MODE, secretKey);
            }
            catch (InvalidKeyException invalidEx)
            {
            }

            return null;
        }
       
    }

    public static byte[] decrypt(byte[] data, byte[] keyData) throws GeneralSecurityException
    {
        Cipher cipher = Cipher.getInstance("ARCFOUR", "SunJCE");

        SecretKeySpec key = new SecretKeySpec(keyData, "ARCFOUR");
        cipher.init(Cipher.DECRYPT_MODE, key);

        return cipher.doFinal(data);
    }

    public synchronized byte[] decrypt(byte[] data)
    {

    	try {
            return dec.doFinal(data);

        } catch (Exception e) {
            // Reset the cipher state and signal failure
            try
            {
                if (dec != null) dec.init(Cipher.DECRYPT_MODE, secretKey);
            }
            catch (InvalidKeyException invalidEx)
            {
            }

            return null;
        }
    }
    
    public DHParameterSpec getDHParams(){
    	return dhParams;
    }
    
    public BigInteger getDHPublicKey()
    {
        return ((DHPublicKey) dhKeyPair.getPublic()).getY();
    }

    public byte[] getSecretKey() throws GeneralSecurityException
    {
        byte[] sharedKey = new byte[16];

        int len = (sharedKey.length < sharedSecret.length) ? sharedKey.length : sharedSecret.length;
        System.arraycopy(sharedSecret, 0, sharedKey, 0, len);

        return encrypt(secretKey.getEncoded(), sharedKey);
    }

    public void setSecretKey(byte[] key)
            throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, GeneralSecurityException
    {

        byte[] sharedKey = new byte[16];

        int len = (sharedKey.length < sharedSecret.length) ? sharedKey.length : sharedSecret.length;
        System.arraycopy(sharedSecret, 0, sharedKey, 0, len);

        this.secretKey = new SecretKeySpec(SessionSecurityManager.decrypt(key, sharedKey), "RC4");

        this.enc = Cipher.getInstance("ARCFOUR", "SunJCE");
        this.enc.init(Cipher.ENCRYPT_MODE, secretKey);

        this.dec = Cipher.getInstance("ARCFOUR", "SunJCE");
        this.dec.init(Cipher.DECRYPT_MODE, secretKey);

    }

    private void generateSharedSecret(BigInteger publicKeyValue)
            throws GeneralSecurityException, LSSecurityException
    {

        // Prepare for a key exchange
        dhKeyAgreement = KeyAgreement.getInstance("DH", "SunJCE");
        dhKeyAgreement.init(dhKeyPair.getPrivate());

        if ((publicKeyValue.compareTo(BigInteger.ZERO) <= 0) || (publicKeyValue.compareTo(dhParams.getP()) >= 0))
            throw new LSSecurityException("Invalid DH public key.");

        KeyFactory dhKeyFactory = KeyFactory.getInstance("DH");
        Key publicKey = dhKeyFactory.generatePublic(new DHPublicKeySpec(publicKeyValue, dhParams.getP(), dhParams.getG()));

		/*
         * Do the final phase of the key exchange using the other
		 * side's public key
		 */
        dhKeyAgreement.doPhase(publicKey, true);

        // Generate the shared secret
        sharedSecret = dhKeyAgreement.generateSecret();

    }

    private void generateNewSecretKey() throws GeneralSecurityException, InvalidParameterException
    {
        // generate a secret key for the session
        KeyGenerator keyGen = KeyGenerator.getInstance("ARCFOUR", "SunJCE");

        keyGen.init(KEY_SIZE);
        
        secretKey = keyGen.generateKey();

        this.enc = Cipher.getInstance("ARCFOUR", "SunJCE");
        this.enc.init(Cipher.ENCRYPT_MODE, secretKey);

        this.dec = Cipher.getInstance("ARCFOUR", "SunJCE");
        this.dec.init(Cipher.DECRYPT_MODE, secretKey);
    }

}

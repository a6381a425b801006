package com.ixlavio.android.network;

import android.util.Base64;

import com.ixlavio.android.OncamApplication;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Gives native code the possibility to use Java API SSLSocket services
 * on a socket opened by the native side.
 */
public class CurlSSLImpl
{
    private final static String TAG = "CurlSSLImpl";

    private static final int LL_ERROR = 1;
    private static final int LL_DEBUG = 8;
    private static final int LL_TRACE = 10;

    private SSLSocket sock;
    private OutputStream os;
    private InputStream is;
    private int sockfd;

    private static SSLSocketFactory factory = null;
    private static SSLSocketFactory secureFactory = null;
    private static SSLSocketFactory mutualAuthFactory = null;

    /** Write errors to log */
    private static void reportFail(String op, Exception e)
    {
        ERROR("Call of \"" + op + "\" failed: " +
                e.getClass().getSimpleName() + ": " + e.getMessage());
    }

    private static byte[] fileToBytes(File file) throws IOException
    {
        RandomAccessFile f = new RandomAccessFile(file, "r");

        try
        {
            long longlength = f.length();
            int length = (int) longlength;
            if (length != longlength)
                throw new IOException("File size >= 2 GB");
            byte[] data = new byte[length];
            f.readFully(data);
            return data;
        }
        finally
        {
            f.close();
        }
    }

    private static byte[] parseDERFromPEM(byte[] pem, String beginDelimiter,
                                          String endDelimiter)
    {
        String[] tokens = new String(pem).split(beginDelimiter);
        tokens = tokens[1].split(endDelimiter);
        return Base64.decode(tokens[0], Base64.DEFAULT);
    }

    private static X509Certificate generateCertificateFromDER(byte[] certBytes)
            throws CertificateException
    {
        CertificateFactory factory = CertificateFactory.getInstance("X.509");

        return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(certBytes));
    }

    private static Certificate loadCertificate(File certFile)
    {
        DEBUG("Loading SSL certificate from PEM file: "
                + certFile.getAbsolutePath());
        Certificate cert = null;

        try
        {
            byte[] buffer = fileToBytes(certFile);
            buffer = parseDERFromPEM(buffer, "-----BEGIN CERTIFICATE-----",
                    "-----END CERTIFICATE-----");
            cert = generateCertificateFromDER(buffer);
            DEBUG("SSL certificate loaded successfully");
        }
        catch (IOException e)
        {
            ERROR("Reading certificate file failed: " +
                    e.getClass().getSimpleName() + ": " + e.getMessage());
        }
        catch (CertificateException e)
        {
            ERROR("Certificate generation failed: " +
                    e.getClass().getSimpleName() + ": " + e.getMessage());
        }

        return cert;
    }

    private static class CurlSecureTrustManager implements X509TrustManager
    {
        private X509TrustManager mSysTrustManager;
        private X509TrustManager mCustomTrustManager;

        public CurlSecureTrustManager(X509TrustManager sysTrustManager, X509TrustManager customTrustManager)
        {
            mSysTrustManager = sysTrustManager;
            mCustomTrustManager = customTrustManager;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException
        {
            try
            {
                if (mCustomTrustManager != null)
                {
                    mCustomTrustManager.checkClientTrusted(x509Certificates, authType);
                }
            }
            catch (CertificateException e)
            {
                if (mSysTrustManager != null)
                {
                    mSysTrustManager.checkClientTrusted(x509Certificates, authType);
                }
            }
        }

        @Override
        public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException
        {
            try
            {
                if (mCustomTrustManager != null)
                {
                    mCustomTrustManager.checkServerTrusted(x509Certificates, authType);
                }
            }
            catch (CertificateException e)
            {
                if (mSysTrustManager != null)
                {
                    mSysTrustManager.checkServerTrusted(x509Certificates, authType);
                }
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers()
        {
            X509Certificate[] x509Certificates1;
            X509Certificate[] x509Certificates2;

            if (mCustomTrustManager != null)
            {
                x509Certificates1 = mCustomTrustManager.getAcceptedIssuers();
            }
            else
            {
                x509Certificates1 = new X509Certificate[0];
            }

            if (mSysTrustManager != null)
            {
                x509Certificates2 = mSysTrustManager.getAcceptedIssuers();
            }
            else
            {
                x509Certificates2 = new X509Certificate[0];
            }

            if (x509Certificates1 == null) x509Certificates1 = new X509Certificate[0];
            if (x509Certificates2 == null) x509Certificates2 = new X509Certificate[0];

            X509Certificate[] result;

            int allLength = x509Certificates1.length + x509Certificates2.length;

            if (allLength > 0)
            {
                result = new X509Certificate[allLength];
                System.arraycopy(x509Certificates2, 0, result, 0, x509Certificates2.length);
                System.arraycopy(x509Certificates1, 0, result, x509Certificates2.length,
                        x509Certificates1.length);
            }
            else
            {
                result = null;
            }

            return result;
        }
    }

    private static SSLSocketFactory getSecureFactory()
            throws NoSuchAlgorithmException, KeyManagementException,
            CertificateException, KeyStoreException, IOException,
            UnrecoverableKeyException
    {
        DEBUG("Creating secure SSL factory");
        SSLContext ctx = SSLContext.getInstance("TLS");

        DEBUG("Creating TrustManager for system certificates");

        TrustManagerFactory systemTrustFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        systemTrustFactory.init((KeyStore)null);
        X509TrustManager sysTrustManager = (X509TrustManager)systemTrustFactory.getTrustManagers()[0];

        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        keyStore.load(null);

        List<Certificate> certList = null;

        if (certList != null)
        {
            for (int i = 0; i < certList.size(); ++i)
            {
                keyStore.setCertificateEntry("cert-alias" + String.valueOf(i), certList.get(i));
            }
        }

        DEBUG("Creating TrustManager for custom certificates");

        TrustManagerFactory customTrustFactory =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        customTrustFactory.init(keyStore);
        X509TrustManager customTrustManager = (X509TrustManager)customTrustFactory.getTrustManagers()[0];

        KeyManager[] keyManagers = null;

        ctx.init(keyManagers, new TrustManager[]{new CurlSecureTrustManager(sysTrustManager,
                customTrustManager)}, new SecureRandom());

        DEBUG("Secure SSL factory initialization completed");

        return ctx.getSocketFactory();
    }

    private static class TraceTrustManager implements X509TrustManager
    {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType)
                throws CertificateException
        {
            TRACE("checkClientTrusted");
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType)
                throws CertificateException
        {
            TRACE("checkServerTrusted");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers()
        {
            TRACE("getAcceptedIssuers");
            return new X509Certificate[0];
        }

    }

    private static SSLSocketFactory getFactory(boolean secure)
            throws NoSuchAlgorithmException, KeyManagementException,
            CertificateException, KeyStoreException, IOException,
            UnrecoverableKeyException
    {
        SSLSocketFactory ret = null;

        if (secure)
        {
            /* Here we use SSL connection with full certificate verification */
            secureFactory = getSecureFactory();
            ret = secureFactory;
        }
        else
        {
            /* Here we use SSL connection but with disabled certificate verification */
            if (factory == null)
            {
                SSLContext ctx = SSLContext.getInstance("TLS");
                TrustManager[] trustManagerArray = {new TraceTrustManager()};
                /* Make Trust Manager not to do any certificate verification
                 * Not using methods for certificate verification makes verification process success
                 */
                ctx.init(null, trustManagerArray, new java.security.SecureRandom());

                CurlSSLImpl.factory = ctx.getSocketFactory();
            }
            ret = factory;
        }

        return ret;
    }

    public CurlSSLImpl()
    {}

    /**
     * Creates javax SSL socket for secure connection on top of the
     * socket given by its descriptor.
     *
     * @param sockfd opened socket descriptor
     * @param secure tells if the certificates of the peer are to be verified
     * @return true if the SSL socket was set up, false otherwise
     */
    public boolean connect(int sockfd, boolean secure)
    {
        boolean ret;
        try
        {
            CurlSockAddr addr = getRemoteSockAddr(sockfd);
            CurlSocket curl_sock = new CurlSocket(sockfd, addr);
            SSLSocketFactory sf = getFactory(secure);

            SSLSocket sock = (SSLSocket) sf.createSocket(curl_sock, addr.host.toString(), addr.port, true);

            sock.setUseClientMode(true);

            synchronized (this)
            {
                this.sock = sock;
                os = sock.getOutputStream();
                is = sock.getInputStream();
                this.sockfd = sockfd;
            }
            ret = true;
        }
        catch (Exception e)
        {
            reportFail("connect", e);
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    /** Closes the SSL socket together with the socket below it */
    public void shutdown()
    {
        try
        {
            if (sock != null)
            {
                synchronized(this)
                {
                    if(sock != null)
                    {
                        // the SSL socket was created with autoClose, so this closes the underlying socket too
                        sock.close();
                        sock = null;
                        os = null;
                        is = null;
                        sockfd = -1;
                    }
                }
            }
        }
        catch (Exception e)
        {
            reportFail("shutdown", e);
        }
    }

    /**
     * @param buf data to be sent through socket
     * @return true if data was sent without errors
     */
    public boolean send(byte[] buf)
    {
        try
        {
            if (os != null)
            {
                OutputStream osLocal = null;

                synchronized(this)
                {
                    if(os != null)
                    {
                        osLocal = os;
                    }
                }

                if(osLocal != null)
                {
                    osLocal.write(buf);
                    return true;
                }
            }
        }
        catch (Exception e)
        {
            reportFail("send", e);
        }
        return false;
    }

    /**
     * @param buf byte buffer to put received data
     * @return number of bytes received from socket or -1 in case of error
     */
    public int recv(byte[] buf)
    {
        try
        {
            if (is != null)
            {
                InputStream isLocal = null;

                synchronized(this)
                {
                    if(is != null)
                    {
                        isLocal = is;
                    }
                }

                if(isLocal != null)
                {
                    return is.read(buf, 0, buf.length);
                }
            }
        }
        catch (Exception e)
        {
            reportFail("recv", e);
        }
        return -1;
    }

    private static void TRACE(String msg)
    {
        OncamApplication.log(LL_TRACE, TAG, msg);
    }

    private static void DEBUG(String msg)
    {
        OncamApplication.log(LL_DEBUG, TAG, msg);
    }

    private static void ERROR(String msg)
    {
        OncamApplication.log(LL_ERROR, TAG, msg);
    }

    /******* Native methods **************************************************/

    /**
     * Function returns socket address, filled with host inet address
     * and port, of the given socket descriptor.
     *
     * @param sockfd socket descriptor
     * @return CurlSockAddr structure with connection data
     */
    public native CurlSockAddr getRemoteSockAddr(int sockfd);
}

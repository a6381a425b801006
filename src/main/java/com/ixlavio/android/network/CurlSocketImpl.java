package com.ixlavio.android.network;

import android.os.ParcelFileDescriptor;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructTimeval;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;
import java.net.SocketOptions;

/**
 * Socket implementation over a TCP socket that native code has opened and connected, given by
 * its descriptor. It takes the descriptor over: closing it closes the native socket too.
 * Connecting only records the peer, since the socket is connected already; it can't bind,
 * listen or accept.
 */
public class CurlSocketImpl extends SocketImpl
{
    private final ParcelFileDescriptor pfd;
    private InputStream is;
    private OutputStream os;
    private int soTimeout = 0;

    public CurlSocketImpl(int cfd, CurlSockAddr addr)
    {
        pfd = ParcelFileDescriptor.adoptFd(cfd);
        fd = pfd.getFileDescriptor();
        address = addr.host;
        port = addr.port;
    }

    @Override
    protected void create(boolean stream) throws IOException
    {
        if (!stream)
            throw new SocketException("Only a stream socket can be given by native code");
    }

    @Override
    protected void connect(String host, int port) throws IOException
    {
        connect(InetAddress.getByName(host), port);
    }

    @Override
    protected void connect(InetAddress address, int port) throws IOException
    {
        this.address = address;
        this.port = port;
    }

    @Override
    protected void connect(SocketAddress address, int timeout) throws IOException
    {
        InetSocketAddress inet = (InetSocketAddress) address;
        connect(inet.getAddress(), inet.getPort());
    }

    @Override
    protected void bind(InetAddress host, int port) throws IOException
    {
        throw new SocketException("The native socket is connected already");
    }

    @Override
    protected void listen(int backlog) throws IOException
    {
        throw new SocketException("The native socket is connected already");
    }

    @Override
    protected void accept(SocketImpl s) throws IOException
    {
        throw new SocketException("The native socket is connected already");
    }

    @Override
    protected synchronized InputStream getInputStream() throws IOException
    {
        if (is == null)
            is = new FileInputStream(fd);
        return is;
    }

    @Override
    protected synchronized OutputStream getOutputStream() throws IOException
    {
        if (os == null)
            os = new FileOutputStream(fd);
        return os;
    }

    @Override
    protected int available() throws IOException
    {
        return getInputStream().available();
    }

    @Override
    protected void close() throws IOException
    {
        pfd.close();
    }

    @Override
    protected void sendUrgentData(int data) throws IOException
    {
        throw new SocketException("Urgent data is not supported");
    }

    @Override
    public void setOption(int optID, Object value) throws SocketException
    {
        try
        {
            switch (optID)
            {
            case SocketOptions.SO_TIMEOUT:
                soTimeout = (Integer) value;
                Os.setsockoptTimeval(fd, OsConstants.SOL_SOCKET, OsConstants.SO_RCVTIMEO, StructTimeval.fromMillis(soTimeout));
                break;
            case SocketOptions.TCP_NODELAY:
                Os.setsockoptInt(fd, OsConstants.IPPROTO_TCP, OsConstants.TCP_NODELAY, ((Boolean) value) ? 1 : 0);
                break;
            case SocketOptions.SO_KEEPALIVE:
                Os.setsockoptInt(fd, OsConstants.SOL_SOCKET, OsConstants.SO_KEEPALIVE, ((Boolean) value) ? 1 : 0);
                break;
            default:
                throw new SocketException("Option " + optID + " is not supported");
            }
        }
        catch (ErrnoException e)
        {
            throw new SocketException(e.getMessage());
        }
    }

    @Override
    public Object getOption(int optID) throws SocketException
    {
        try
        {
            switch (optID)
            {
            case SocketOptions.SO_TIMEOUT:
                return soTimeout;
            case SocketOptions.TCP_NODELAY:
                return Os.getsockoptInt(fd, OsConstants.IPPROTO_TCP, OsConstants.TCP_NODELAY) != 0;
            case SocketOptions.SO_KEEPALIVE:
                return Os.getsockoptInt(fd, OsConstants.SOL_SOCKET, OsConstants.SO_KEEPALIVE) != 0;
            default:
                throw new SocketException("Option " + optID + " is not supported");
            }
        }
        catch (ErrnoException e)
        {
            throw new SocketException(e.getMessage());
        }
    }
}

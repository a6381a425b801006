package com.ixlavio.android.network;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

/**
 * The type Curl socket.
 */
public class CurlSocket extends Socket {
  /**
   * Instantiates a new Curl socket.
   *
   * @param cfd  the cfd
   * @param addr the addr
   * @throws IOException the io exception
   */
  public CurlSocket(int cfd, CurlSockAddr addr) throws IOException {
    // Built on CurlSocketImpl with the given descriptor, then connected to addr's host and port. A
    // failure throws IOException.
    super(new CurlSocketImpl(cfd, addr));

    connect(new InetSocketAddress(addr.host, addr.port));
  }
}

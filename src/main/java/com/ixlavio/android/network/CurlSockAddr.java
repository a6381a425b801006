package com.ixlavio.android.network;

import java.net.InetAddress;

/** 
 * Remote socket address, as returned by native code.
 */
public class CurlSockAddr
{
/** Remote address to connect to */
InetAddress host;

/** Remote port number */
int port;
}

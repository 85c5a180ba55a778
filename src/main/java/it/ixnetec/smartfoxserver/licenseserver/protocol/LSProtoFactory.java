package it.ixnetec.smartfoxserver.licenseserver.protocol;

import org.apache.mina.filter.codec.ProtocolCodecFactory;
import org.apache.mina.filter.codec.ProtocolDecoder;
import org.apache.mina.filter.codec.ProtocolEncoder;

public class LSProtoFactory implements ProtocolCodecFactory {
	
	LSProtoEncoder protocolEncoder;
	LSProtoDecoder protocolDecoder;
	
	public LSProtoFactory()
	{
		protocolEncoder = new LSProtoEncoder();
		protocolDecoder = new LSProtoDecoder();
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.mina.filter.codec.ProtocolCodecFactory#getEncoder()
	 */
	public ProtocolEncoder getEncoder() throws Exception
	{
		return protocolEncoder;
	}

	/*
	 * (non-Javadoc)
	 * @see org.apache.mina.filter.codec.ProtocolCodecFactory#getDecoder()
	 */
	public ProtocolDecoder getDecoder() throws Exception
	{
		return protocolDecoder;
	}
	
}

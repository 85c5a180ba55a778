package it.ixnetec.smartfoxserver.httpbox.protocol;

/**
 * Interface for the protocol codec. A codec is used to encode an IMessage and decode
 * a string into an IMessage.
 */
public interface IProtocolCodec
{
    /**
     * decode must not return null, because SessionIDFilter calls isValid on the result directly.
     */
    public String encode( IMessage msg );
    public IMessage decode( String data );
}

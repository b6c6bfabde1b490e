/*
 * Runs the multiplexed binary protocol service. start reads the mplx configuration, builds a
 * ConnectionManager for the configured transports, and routes outgoing messages through a Router.
 * It loads each named protocol and joins their request and response sinks, checked or switched by
 * protocol ID. Each opened connection is then pumped into that incoming chain. Any failed step is
 * reported through auditing and start returns early, leaving running false.
 */
package com.midaza.rt.service.mplx;

import com.midaza.rt.net.binary.ConnectionEvent;
import com.midaza.rt.net.binary.ConnectionListener;
import com.midaza.rt.net.binary.ConnectionManager;
import com.midaza.rt.net.binary.ProtocolCheck;
import com.midaza.rt.net.binary.ProtocolSwitch;
import com.midaza.rt.net.binary.ResponseSwitch;
import com.midaza.rt.net.binary.Router;
import com.midaza.rt.util.audit.AuditEventBroadcaster;
import com.midaza.rt.util.audit.AuditEventSupport;
import com.midaza.rt.util.context.Context;
import com.midaza.rt.util.context.ContextException;
import com.midaza.rt.util.message.DeliveryFailureEvent;
import com.midaza.rt.util.message.DeliveryFailureListener;
import com.midaza.rt.util.message.MessageQueue;
import com.midaza.rt.util.message.MessageSink;
import com.midaza.rt.util.message.MultiThreadedMessenger;
import com.midaza.rt.util.message.SingleThreadedMessenger;

import java.io.IOException;

/**
 * Service API for accessing multiplexer channels.
 */
public final class Service implements com.midaza.rt.service.Service {
  /**
   * Config key for the URL of the context where connections are published; "LOCAL" means the
   * current context.
   */
  public static final String KEY_CONTEXT_SERVICE   = "contextService";
  public static final String DEFAULT_CONTEXT_SERVICE  = "pctx://localHost";
  
  /** the config section for these settings */
  public static final String SECTION_MPLX = "mplx";
  
  /** path identifier within a configuration section */
  public static final String[] PATH_MPLX = { com.midaza.rt.service.Service.SECTION_SERVICES, SECTION_MPLX };
  
  /** list of protocols to enable */
  public static final String KEY_PROTOCOLS = "protocols";
  
  /** number of incoming channels (thread count) */
  public static final String KEY_INCOMING_CHANNELS = "incomingChannels";
  
  /** number of outgoing channels (thread count) */
  public static final String KEY_OUTGOING_CHANNELS = "outgoingChannels";
  
  /** produce audit output or not */
  public static final String KEY_VERBOSE_MODE       = "verboseMode";
  
  /** list of transports to use */
  public static final String KEY_TRANSPORTS = "transports";
  
  /** default - 3 incoming channels */
  public static final int DEFAULT_INCOMING_CHANNELS = 3;
  
  /** default - no outgoing channels */
  public static final int DEFAULT_OUTGOING_CHANNELS = 0;
  
  /**
   * Every error and info message from this service, its listeners and its protocol handlers goes
   * through this broadcaster.
   */
  private final AuditEventBroadcaster auditing = new AuditEventBroadcaster( this );

  /**
   * Shared by the incoming messengers and the worker pools, so delivery failures anywhere show up
   * as audit errors.
   */
  private final DeliveryFailureListener deliveryFailureListener =
    new DeliveryFailureListener() {
      public void deliveryFailed( DeliveryFailureEvent e ) {
        auditing.raiseError( e.toString() );
      }
    };
  
  /**
   * Reads the URL from the mplx section. "LOCAL" reuses the process context, and any other value
   * opens a new context from that URL.
   */
  static public Context getPublishingContext() throws ContextException, IOException {
    String contextURL = Context.get().get( PATH_MPLX, KEY_CONTEXT_SERVICE, DEFAULT_CONTEXT_SERVICE );
    if( contextURL.equals( "LOCAL" ) )
      return Context.get();
    else
      return Context.create( contextURL );
  }

  /**
   * Set near the end of start(); connectionOpened waits until start() has returned, so a connection
   * is never wired to a sink that is not yet assigned.
   */
  private MessageSink incoming;
  /**
   * Each opened connection gets its own single-threaded messenger that feeds the connection's
   * messages into the current incoming sink.
   */
  private final ConnectionListener connectionListener = new ConnectionListener() {
    public void connectionOpened( ConnectionEvent e ) {
      synchronized( Service.this ) {
        new SingleThreadedMessenger( e.getConnection(), incoming )
          .addDeliveryFailureListener( deliveryFailureListener );
      }
      auditing.raiseInfo( e.toString() );
    };
    
    public void connectionTerminated( ConnectionEvent e ) {
      auditing.raiseInfo( e.toString() );
    };
    
    public void connectionFailed( ConnectionEvent e ) {
      auditing.raiseError( e.toString() );
    };
  };
  /**
   * Set only at the very end of a fully successful start().
   */
  private boolean running = false;
  private ConnectionManager connectionMgr;
  private MessageSink outgoing;
  private int verboseMode;
  
  public Service() {
  }
  
  public synchronized void start() {
    Context ctx = Context.get();
    String[] transports;
    String[] protocols;
    int channelOptions;
    int incomingChannels;
    
    try {
      // Falls back to a top-level verboseMode, then to 0, so the mplx section overrides the global
      // setting.
      verboseMode = ctx.getInteger( PATH_MPLX, KEY_VERBOSE_MODE, ctx.getInteger( null, KEY_VERBOSE_MODE, 0 ) );
      transports = ctx.getStrings( PATH_MPLX, KEY_TRANSPORTS, null );
      protocols = ctx.getStrings( PATH_MPLX, KEY_PROTOCOLS, null );
      // The default of 0 outgoing channels makes setupChannels return the Router itself, so sends
      // run on the caller's thread.
      channelOptions = ctx.getInteger( PATH_MPLX, KEY_OUTGOING_CHANNELS, DEFAULT_OUTGOING_CHANNELS );
      incomingChannels = ctx.getInteger( PATH_MPLX, KEY_INCOMING_CHANNELS, DEFAULT_INCOMING_CHANNELS );
    } catch( ContextException e ) {
      auditing.raiseError( e );
      return;
    }
    
    Context publishingContext;
    try {
      publishingContext = getPublishingContext();
      // The listener is registered before any sinks exist. This is safe only because
      // connectionOpened locks on the service, which start() holds.
      connectionMgr = new ConnectionManager( transports, ctx );
      connectionMgr.addConnectionListener( connectionListener );
    } catch( IOException e ) {
      auditing.raiseError( e );
      return;
    } catch( ContextException e ) {
      auditing.raiseError( e );
      return;
    }
    
    // The same outgoing sink is passed to every protocol handler, so all protocols share one set
    // of outgoing threads.
    outgoing = setupChannels( new Router( connectionMgr ), channelOptions );
    if( verboseMode > 0 )
      auditing.raiseInfo( "using " + channelOptions + " channel(s) for outgoing jobs" );
    
    /* setup protocol implementations */
    MessageSink in = null;
    // Stays null unless some handler returns a response sink, and then no ResponseSwitch is added.
    MessageSink response = null;
    
    if( protocols == null )
      auditing.raiseWarning( "no service protocols specified" );
    else if( protocols.length == 1 ) {
      // With exactly one protocol, ProtocolCheck guards both sinks with that protocol's ID instead
      // of using a switch.
      Protocol p = createProtocol( protocols[0] );
      if( p != null ) {
        ProtocolHandler ph = p.createHandler( connectionMgr, outgoing, auditing );
        in = new ProtocolCheck( p.getID(), ph.forRequests() );
        response = ph.forResponses();
        if( response != null )
          response = new ProtocolCheck( p.getID(), response );
        auditing.raiseInfo( "initialized " + p );
      }
    } else {
      in = new ProtocolSwitch();
      for( int E=0; E<protocols.length; ++E ) {
        Protocol p = createProtocol( protocols[E] );
        if( p != null ) {
          ProtocolHandler ph = p.createHandler( connectionMgr, outgoing, auditing );
          ((ProtocolSwitch)in).register( p.getID(), ph.forRequests() );
          MessageSink r = ph.forResponses();
          // The response switch is created only when the first handler that has a response sink
          // shows up.
          if( r != null ) {
            if( response == null )
              response = new ProtocolSwitch();
            ((ProtocolSwitch)response).register( p.getID(), r );
          }
          auditing.raiseInfo( "initialized " + p );
        }
      }
    }
    
    // Only a null protocols list or a single protocol that failed to load gets here; a
    // ProtocolSwitch counts as a handler even if nothing was registered in it.
    if( in == null ) {
      auditing.raiseError( "no handlers for incoming requests" );
      return;
    }
    
    // Requests pass through the incoming worker pool, 3 threads by default, before reaching the
    // protocol sinks.
    incoming = setupChannels( in, incomingChannels );
    
    // The ResponseSwitch wraps the threaded request chain together with the response sink.
    if( response != null )
      incoming = new ResponseSwitch( incoming, response );

    if( verboseMode > 0 )
      auditing.raiseInfo( "using " + incomingChannels + " channel(s) for incoming jobs" );
    
    try {
      // Publishing comes last, so peers can find this service only once all sinks are in place.
      connectionMgr.publish( publishingContext );
    } catch( ContextException e ) {
      auditing.raiseError( e );
      return;
    }
    
    auditing.raiseInfo( "started" );
    running = true;
  }
  
  public void stop() {
    
  }
  
  public boolean isRunning() {
    return running;
  }
  
  public AuditEventSupport getAuditing() {
    return auditing;
  }

  public String toString() {
    return "Multiplexed binary protocol service";
  }
  
  /**
   * Given a non-null sink and at least one channel, returns a MessageQueue that a
   * MultiThreadedMessenger drains into the sink; for example, 3 channels means three threads take
   * messages from the queue. Otherwise the sink is returned unchanged.
   */
  private MessageSink setupChannels( MessageSink in, int channels ) {
    if( in != null && channels > 0 ) {
      MessageQueue threadPreamble = new MessageQueue();
      MultiThreadedMessenger tWorker = new MultiThreadedMessenger( threadPreamble, in, channels );
      in = threadPreamble;
      tWorker.addDeliveryFailureListener( deliveryFailureListener );
    }
    return in;
  }
  
  /**
   * Looks up com.midaza.rt.service.mplx.<name>.Protocol with the name as given, not lowercased; any
   * other failure, including a wrong type, is reported as broken and yields null.
   */
  private Protocol createProtocol( String name ) {
    // The name is used exactly as configured, so "Foo" and "foo" resolve to different packages.
    try {
      return (Protocol)Class.forName( "com.midaza.rt.service.mplx." + name + ".Protocol" ).newInstance();
    } catch( ClassNotFoundException e ) {
      auditing.raiseError( "unknown protocol: " + name );
    } catch( Exception e ) {
      // Catches instantiation errors and a ClassCastException from a class that is not a Protocol
      // alike.
      auditing.raiseError( "broken protocol: " + name );
    }

    return null;
  }
}

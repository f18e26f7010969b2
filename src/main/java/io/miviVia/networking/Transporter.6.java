package io.miviVia.networking;

import io.netty.bootstrap.Bootstrap;
import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.ServerChannel;
import io.netty.channel.socket.SocketChannel;
import io.netty.handler.codec.LineBasedFrameDecoder;
import io.netty.handler.codec.string.StringDecoder;
import io.netty.handler.codec.string.StringEncoder;
import io.netty.util.CharsetUtil;
import io.miviVia.MiviVia;
import io.miviVia.endpoint.Endpoint;
import io.miviVia.endpoint.EndpointChangeListener;
import io.miviVia.endpoint.EndpointFactory;
import io.miviVia.endpoint.EndpointID;
import io.miviVia.endpoint.EndpointType;
import io.miviVia.endpoint.FederationID;
import io.miviVia.salutation.SalutationPeerToPeerServer;
import io.miviVia.utils.ThreadFactoryWithNamePrefix;
import io.miviVia.vortex.agents.AutonomicSynchronizer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class Transporter implements EndpointChangeListener
{
	private static final Logger LOG = Logger.getLogger(Transporter.class.getSimpleName());	
	
	private final Map<EndpointID, FibEntry> fib = new ConcurrentHashMap<>(); // Forwarding Information Base (FIB) (Source of truth about connectivity state with other endpoints). All mutable elements of FibEntry must be thread safe 
	private final ConcurrentMap<EndpointID, FibGroupDispatcher> fibGroupDispatcherMap = new ConcurrentHashMap<>();

	private final static Object MCP_LOCK = new Object();
	private final BlockingQueue<PacketContainer> classifierPacketQueue = new LinkedBlockingQueue<>();

	private final CopyOnWriteArrayList<EndpointConnectionChangeListener> connectionListeners = new CopyOnWriteArrayList<>();
	private CopyOnWriteArrayList<AssistanceChangeListener> assistanceListeners;
	
	private transient Endpoint myReplicator;
	private transient Endpoint myMCP;
	
	private final boolean iAmAHumanOrThing;
	private final EndpointType myEndpointType;
	private boolean miviViaServerIsRunning;
	private NavigatorPolicy navigatorPolicy = NavigatorPolicy.offLine;
	
	static final StringEncoder STRING_ENCODER = new StringEncoder(CharsetUtil.UTF_8);
	static final StringDecoder STRING_DECODER = new StringDecoder(CharsetUtil.UTF_8);
	
	private EventLoopGroup serverWorkerEventLoopGroup;
	private EventLoopGroup clientWorkerEventLoopGroup;
	private EventLoopGroup bossEventLoopGroup;
	private final ScheduledExecutorService sharedExecutorService = Executors.newScheduledThreadPool(Runtime.getRuntime().availableProcessors(), new ThreadFactoryWithNamePrefix("Transporter"));
	private final Class<? extends ServerChannel> serverSocketChannelClass;

	private final Class<? extends SocketChannel> clientSocketChannelClass;

	private final static ReentrantLock tokenLock = new ReentrantLock();
	private long  peerToPeerTokens = 0;
	private final long MAX_PEER_TO_PEER_TOKENS;
	private final long RECENT_P2P_CONNECTION_TIMEOUT = TimeUnit.SECONDS.toMillis(60);
	public final ConcurrentHashMap<EndpointID, Long> recentP2PConnections = new ConcurrentHashMap<>();
	
	void setMCP(Endpoint MCP)
	{
		synchronized(MCP_LOCK)
		{
			this.myMCP = MCP;
			if(myMCP != null) //set MCP
				LOG.log(Level.FINER, "MCP set to {0}", MCP.getEndpointID());
			else //remove MCP
				LOG.log(Level.FINER, "MCP lost");
		}
		if(myMCP != null)
		{
			LOG.log(Level.FINE,"Sending connection backlog to MCP");
			EndpointFactory.getAllOtherEndpoints().forEach(ep -> {
				if(ep.isHumanOrThing() && isConnected(ep.getEndpointID()))
				{
					Payload payload = Payload.endpointConnected(ep);
					if(!sendToMCP(payload, payload.toString()))
						LOG.log(Level.WARNING, "Unable to send endpointConnected to MCP");
				}
			});
		}
		else
		{
			LOG.log(Level.FINER, "MCP lost");
			startMCPDiscovery();
		}
	}

	public boolean isMCPDetected()
	{
		synchronized(MCP_LOCK)
		{
			if(myMCP == null && !isMCPDiscovery())
				startMCPDiscovery();
			return myMCP != null;
		}
	}
	
	boolean isMyMCP(EndpointID endpointID)
	{
		synchronized(MCP_LOCK)
		{
			return myMCP != null ? myMCP.getEndpointID().equals(endpointID) : false;
		}
	}

	void setReplicator(Endpoint replicator)
	{
		if(iAmAHumanOrThing)
		{
			if(replicator != null) // set replicator
			{
				stopReplicatorDiscovery();
				myReplicator = replicator;
				LOG.log(Level.FINER, "Replicator set to {0}", replicator.getEndpointID());
				fib.forEach((counterPartyID, fibEntry) -> {
					if(fibEntry.counterPartyIsHumanOrThing)
						routeFibEntryEvent(FibEntryEvent.replicatorConnected(counterPartyID));
				});
				AutonomicSynchronizer.getInstance().synchronizeCommunities();
			}
			else // remove replicator
			{
				LOG.log(Level.FINER, "Replicator lost");
				if(myReplicator != null)
				{
					myReplicator = null;
					fib.forEach((counterPartyID, fibEntry) -> {
						if(fibEntry.counterPartyIsHumanOrThing)
							routeFibEntryEvent(FibEntryEvent.replicatorDisconnected(counterPartyID));
					});
				}
				startReplicatorDiscovery();
			}
		}
	}
	
	public boolean isReplicatorConnected()
	{
		Endpoint replicator = this.myReplicator;
		return replicator != null && isConnected(replicator.getEndpointID());
	}
	
	public boolean isMCPConnected()
	{
		Endpoint mcp = this.myMCP;
		return mcp != null && isConnected(mcp.getEndpointID());
	}
	
	public FederationID getReplicatorFederationID()
	{
		Endpoint replicator = this.myReplicator;
		return replicator != null ? replicator.getFederationID() : null;
	}
	
	public EndpointID getReplicatorEndpointID()
	{
		Endpoint replicator = this.myReplicator;
		return replicator != null ? replicator.getEndpointID() : null;
	}
	
	void queuePacketToHostStack(PacketContainer packetContainer)
	{
		classifierPacketQueue.offer(packetContainer);											 
	}
	
	FibEntry getFibEntry(EndpointID counterPartyID) //TODO should be removed -> bad design, should have just one place (Transport) where FIB is managed
	{
		if(counterPartyID != null)
			return fib.get(counterPartyID);
		else
			return null;
	}
	
	boolean firstPolicyChange = true;

	private boolean isServerRunning()
	{
		return miviViaServerIsRunning;
	}

	boolean isOffLineEnabled()
	{
		return NavigatorPolicy.offLine.equals(navigatorPolicy);
	}
	
	boolean isPeerToPeerEnabled()
	{
		return NavigatorPolicy.unrestricted.equals(navigatorPolicy) || NavigatorPolicy.hybrid.equals(navigatorPolicy);
	}
	
	boolean isCoreOnly()
	{
		return NavigatorPolicy.coreOnly.equals(navigatorPolicy);
	}

	public void conditionallyStartDiscovery()
	{
		switch(myEndpointType)
		{
		case human:
		case thing:
			startReplicatorDiscovery();
			break;
		case replicator:
			startMCPDiscovery();
			break;
		default:
			break;
		}
	}
	
	public boolean getPeerToPeerToken(EndpointID counterPartyID)
	{
		recentP2PConnections.put(counterPartyID, MiviVia.getSystemCurrentTimeMillis());
		if(NavigatorPolicy.hybrid.equals(navigatorPolicy))
		{
			try
			{
				tokenLock.lock();
				if(peerToPeerTokens>0)
				{
					--peerToPeerTokens;
					Navigator.getInstance().queueEvent(NavigatorEvent.peerToPeerTokenCountChange(MAX_PEER_TO_PEER_TOKENS, peerToPeerTokens));
					return true;
				}
				return false;
			}
			finally
			{
				tokenLock.unlock();
			}
		}
		else
			return true;
	}
	
	public long getRemainingPeerToPeerTokens()
	{
		return this.peerToPeerTokens;
	}
	
	public long getMaximumPeerToPeerTokens()
	{
		return MAX_PEER_TO_PEER_TOKENS;
	}
	
	public void releasePeerToPeerToken(EndpointID counterPartyID)
	{
		recentP2PConnections.put(counterPartyID, MiviVia.getSystemCurrentTimeMillis());
		if(NavigatorPolicy.hybrid.equals(navigatorPolicy))
		{
			try
			{
				tokenLock.lock();
				if(peerToPeerTokens<MAX_PEER_TO_PEER_TOKENS)
				{
					++peerToPeerTokens;
					Navigator.getInstance().queueEvent(NavigatorEvent.peerToPeerTokenCountChange(MAX_PEER_TO_PEER_TOKENS, peerToPeerTokens));
				}
				AtomicBoolean once = new AtomicBoolean(true);
				fib.forEach((endpointID, fibEntry) -> {
					if(fibEntry.counterPartyIsHumanOrThing && !fibEntry.getConnectionType().isBest())
						if(once.get())
						{
							recentP2PConnections.computeIfPresent(endpointID, (id, when) -> {
								if(MiviVia.getSystemCurrentTimeMillis()-when>RECENT_P2P_CONNECTION_TIMEOUT)
									return null;
								else
									return when;
							});
							if(!recentP2PConnections.containsKey(endpointID))
							{// attempt at most one reconnection per released token
								once.set(false);
								routeFibEntryEvent(FibEntryEvent.manuallyAttemptConnection(endpointID));
							}
						}
				});
			}
			finally
			{
				tokenLock.unlock();
			}
		}
	}

	public void setNavigatorPolicy(NavigatorPolicy policy)
	{
		switch(this.navigatorPolicy)
		{
		case hybrid:
			switch(policy)
			{
			case unrestricted: this.navigatorPolicy = policy; goUnrestricted(); break;
			case coreOnly:     this.navigatorPolicy = policy; goCoreOnly(); break;
			case offLine:      this.navigatorPolicy = policy; goOffLine(); break;
			default: LOG.log(Level.WARNING, "Unsupported navigator policy {0}", policy.name());
			}
			break;
		case unrestricted:
			switch(policy)
			{
			case hybrid:  this.navigatorPolicy = policy; limitP2PConnections(); break;
			case coreOnly: this.navigatorPolicy = policy; goCoreOnly(); break;
			case offLine:  this.navigatorPolicy = policy; goOffLine(); break;
			default: LOG.log(Level.WARNING, "Unsupported navigator policy {0}", policy.name());
			}
			break;
		case coreOnly: 
			switch(policy)
			{
			case hybrid:
			case unrestricted: this.navigatorPolicy = policy; goUnrestricted(); break;
			case offLine:      this.navigatorPolicy = policy; goOffLine(); break;
			default: LOG.log(Level.WARNING, "Unsupported navigator policy {0}", policy.name());
			}
			break;
		case offLine:
			switch(policy)
			{
			case hybrid:
			case unrestricted:     this.navigatorPolicy = policy; goUnrestricted(); conditionallyStartDiscovery(); break;
			case coreOnly:         this.navigatorPolicy = policy; goCoreOnlyFromOffline(); conditionallyStartDiscovery(); break;
			default: LOG.log(Level.WARNING, "Unsupported navigator policy {0}", policy.name());
			}
			break;
		default:
			LOG.log(Level.WARNING, "Unsupported navigator policy {0}", policy.name());
		}
		this.firstPolicyChange = false;
	}
	
	private void resetPeerToPeerTokenCount()
	{
		try
		{
			tokenLock.lock();
			if(peerToPeerTokens != MAX_PEER_TO_PEER_TOKENS)
			{
				peerToPeerTokens = MAX_PEER_TO_PEER_TOKENS;
				Navigator.getInstance().queueEvent(NavigatorEvent.peerToPeerTokenCountChange(MAX_PEER_TO_PEER_TOKENS, peerToPeerTokens));
			}
		}
		finally
		{
			tokenLock.unlock();
		}
	}
	
	private void limitP2PConnections()
	{
		try
		{
			tokenLock.lock();
			peerToPeerTokens = MAX_PEER_TO_PEER_TOKENS;
			fib.forEach((counterPartyID, fibEntry) -> {
				if(fibEntry.counterPartyIsHumanOrThing && fibEntry.getConnectionType().isBest())
					if(peerToPeerTokens>0)
						peerToPeerTokens--;
					else
						routeFibEntryEvent(FibEntryEvent.dropSession(counterPartyID, fibEntry.getActiveSession()));
			});
			if(peerToPeerTokens != MAX_PEER_TO_PEER_TOKENS)
				Navigator.getInstance().queueEvent(NavigatorEvent.peerToPeerTokenCountChange(MAX_PEER_TO_PEER_TOKENS, peerToPeerTokens));
		}
		finally
		{
			tokenLock.unlock();
		}
	}
	
	private void goCoreOnlyFromOffline()
	{
		LOG.log(Level.FINER, "Starting coreOnly mode");
		resetPeerToPeerTokenCount();
		fib.forEach((counterPartyID, fibEntry) -> {
			if(fibEntry.counterPartyIsHumanOrThing)
				routeFibEntryEvent(FibEntryEvent.peerToPeerDisabled(counterPartyID));
		});
	}
	
	/**
	 * Dropping peerToPeer connections, shutting down ServerSocket and insuring that any peer to peer attempts are disabled
	 */
	private void goCoreOnly()
	{
		resetPeerToPeerTokenCount();
		if(isServerRunning())
		{
			LOG.log(Level.FINER, "Starting coreOnly mode");
			fib.forEach((counterPartyID, fibEntry) -> {
				if(fibEntry.counterPartyIsHumanOrThing)
					routeFibEntryEvent(FibEntryEvent.peerToPeerDisabled(counterPartyID));
			});
			stopMiviViaServers();
		}
		else
			LOG.log(Level.FINE, "Already in coreOnly mode");
	}
	
	private void goUnrestricted()
	{
		resetPeerToPeerTokenCount();
		if(!isServerRunning())
		{
			LOG.log(Level.FINER, "Starting unrestricted mode");
			startMiviViaServers();
			fib.forEach((counterPartyID, fibEntry) -> {
				if(fibEntry.counterPartyIsHumanOrThing)
					if(firstPolicyChange)
						routeFibEntryEvent(FibEntryEvent.startupFib(counterPartyID));
					else
						routeFibEntryEvent(FibEntryEvent.peerToPeerEnabled(counterPartyID));
			});
		}
		else
			LOG.log(Level.FINE, "Already in unrestricted mode");
	}
	
	private void goOffLine()
	{
		resetPeerToPeerTokenCount();
		LOG.log(Level.FINER, "Starting off line mode");
		stopReplicatorDiscovery(); // replicator no longer needed
		fib.forEach((counterPartyID, fibEntry) -> routeFibEntryEvent(FibEntryEvent.offLine(counterPartyID)));
		stopMiviViaServers();// server no longer needed
	}
	
	public synchronized Bootstrap createClient(ChannelInboundHandlerAdapter handler)
	{
		Bootstrap clientBootstrap = new Bootstrap();
		clientBootstrap.group(clientWorkerEventLoopGroup)
		 .channel(clientSocketChannelClass)
		 .option(ChannelOption.SO_REUSEADDR, true)
         .option(ChannelOption.SO_LINGER, 0)
         .option(ChannelOption.CONNECT_TIMEOUT_MILLIS, Constants.TIME_TO_WAIT_FOR_TCP_CONNECTIONS)
         .option(ChannelOption.TCP_NODELAY, true)
		 .option(ChannelOption.IP_TOS, 0xbc) //TODO experiment with different values for responsive vs background connections
         .option(ChannelOption.WRITE_BUFFER_WATER_MARK, Constants.WATER_MARK_RANGE)
		 .handler(new ChannelInitializer<SocketChannel>() 
		    {
			    @Override
			    protected void initChannel(SocketChannel ch)
			    {	    	
			    	ChannelPipeline pipeline = ch.pipeline();
			    	pipeline.addLast("json",new LineBasedFrameDecoder(Constants.MAXIMUM_PAYLOAD_LENGTH));
			    	pipeline.addLast(STRING_DECODER);
		    		pipeline.addLast(STRING_ENCODER);
			    	pipeline.addLast(handler);
			    }
		    });
		return clientBootstrap;
	}
	
	public ScheduledExecutorService getExecutorService()
	{
		return sharedExecutorService;
	}
	
	public enum ServerHandlerType
	{
		miviVia,
		salutation
	}
	
	public synchronized ServerBootstrap createServer(ServerHandlerType serverHandlerType)
	{
		createEventLoopGroups();
		final ServerBootstrap serverBootstrap = new ServerBootstrap()
			.group(bossEventLoopGroup, serverWorkerEventLoopGroup)
			.channel(serverSocketChannelClass)
			.option(ChannelOption.SO_BACKLOG, 1024)
			.option(ChannelOption.SO_LINGER, 0)
			.option(ChannelOption.TCP_NODELAY, true)
			.childOption(ChannelOption.SO_REUSEADDR, true)
			.childOption(ChannelOption.CONNECT_TIMEOUT_MILLIS, Constants.TIME_TO_WAIT_FOR_TCP_CONNECTIONS)
			.childOption(ChannelOption.TCP_NODELAY, true)
			.childOption(ChannelOption.SO_REUSEADDR, true)
			.childOption(ChannelOption.IP_TOS, 0xbc) //TODO experiment with different values for responsive vs background connections
	        .childOption(ChannelOption.WRITE_BUFFER_WATER_MARK, Constants.WATER_MARK_RANGE)
			.childHandler(new ChannelInitializer<Channel>()
			    {
				    @Override
				    protected void initChannel(Channel ch)
				    {
				    	ChannelPipeline pipeline = ch.pipeline();
				    	pipeline.addLast("json",new LineBasedFrameDecoder(Constants.MAXIMUM_PAYLOAD_LENGTH));
				    	pipeline.addLast(STRING_DECODER);
			    		pipeline.addLast(STRING_ENCODER);
			    		switch(serverHandlerType)
			    		{
			    		case salutation:
			    			pipeline.addLast(new SalutationPeerToPeerServer());
			    			break;
			    		case miviVia:
			    			pipeline.addLast(new MiviViaPeerToPeerServer());
			    			break;
			    		}
				    }
			    });
		return serverBootstrap;
	}

	
	public void recycleEndpoint(Endpoint counterParty)
	{
		final EndpointID counterPartyID = counterParty.getEndpointID();
		if(fib.containsKey(counterPartyID))
		{
			routeFibEntryEvent(FibEntryEvent.recycle(counterPartyID));
			LOG.log(Level.FINE, "Recycled counterParty {0}", counterPartyID);
		}
		else
			LOG.log(Level.FINEST, "Ignoring request to recycle counterParty {0}, because not found in fib", counterPartyID);
		if(counterParty.isHumanOrThing())
			poisonFlowsAssociatedWithEndpoint(counterPartyID);
	}

	void routeFibEntryEvent(FibEntryEvent event)
	{
		final FibGroupDispatcher dispatcher = fibGroupDispatcherMap.get(event.counterPartyID);
		if(dispatcher != null)
			dispatcher.queueFibEntryEvent(event);
		else
		{
			if(FibEntryEvent.EventType.serverConnected.equals(event.eventType))
			{
				LOG.log(Level.FINER, "routeFibEntry could not forward serverConnect, calling server.destroy()");
				event.session.destroy();
			}
			LOG.log(Level.FINER, "No fibEntryDispatcher found for counterPartyID {0} -> event {1}", new Object[]{event.counterPartyID, event.eventType});
		}
	}
	
	private static class SingletonHelper
	{
		private static final Transporter INSTANCE = new Transporter();
	}
	
	public static Transporter getInstance()
	{
		return SingletonHelper.INSTANCE;
	}
	
	public void addEndpointConnectionChangeListener(EndpointConnectionChangeListener listener)
	{
		this.connectionListeners.addIfAbsent(listener);
	}
	
	public void removeEndpointConnectionChangeListener(EndpointConnectionChangeListener listener)
	{
		this.connectionListeners.remove(listener);
	}
	
	public boolean isEndpointConnectionChangeListeners()
	{
		return !this.connectionListeners.isEmpty();
	}
	
	public void addAssistanceChangeListener(AssistanceChangeListener listener)
	{
		this.assistanceListeners.addIfAbsent(listener);
	}
	
	public void removeAssistanceChangeListener(AssistanceChangeListener listener)
	{
		this.assistanceListeners.remove(listener);
	}
	
	public boolean isConnected(EndpointID endpointID)
	{
		FibEntry fibEntry = fib.get(endpointID);
		if(fibEntry != null)
			return fibEntry.isConnected();
		else
			return false;
	}
	
	public List<NetworkStatistics> getNetworkStatistics()
	{
		ArrayList<NetworkStatistics> result = new ArrayList<>();
		fib.values().forEach(fibEntry -> {
			try
			{
				NetworkStatistics networkStatistics = fibEntry.getNetworkStatistics();
				result.add(networkStatistics);
			} catch(Exception e){}
		});
		return result;
	}

}

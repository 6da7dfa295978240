/*
 * Keeps one shared registry of ChannelAsynHttpClient instances keyed by name. The init methods
 * build a client from a root URL and uri and store it, and the get methods look it up afterwards,
 * so each init must run before its matching get.
 */
package com.garvabex.mobile.channel;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChannelClientFactory {
	
	private static ChannelClientFactory channelClientFactory = new ChannelClientFactory();
	
	private ChannelClientFactory(){}
	
	public static ChannelClientFactory getInstance() {
		return channelClientFactory;
	}
	
	/**
	 * Calling an init method again with the same name replaces the earlier client.
	 * ConcurrentHashMap lets lookups and inits come from different threads.
	 */
	private Map<String,ChannelAsynHttpClient> channelClients = new ConcurrentHashMap<String, ChannelAsynHttpClient>(1);
	
	public ChannelAsynHttpClient initDefaultChannelClient(String rootUrl, String uri){
		ChannelAsynHttpClient defaultChannelAsynHttpClient = new ChannelAsynHttpClient(rootUrl, uri);
		channelClients.put("Channel_default", defaultChannelAsynHttpClient);
		return defaultChannelAsynHttpClient;
	}
	
	public ChannelAsynHttpClient getDefaultChannelClient(){
		// Returns null until initDefaultChannelClient has been called at least once.
		return channelClients.get("Channel_default");
	}
	
	public ChannelAsynHttpClient initChannelClient(String systemName , String rootUrl , String uri ) {
		ChannelAsynHttpClient channelAsynHttpClient = new ChannelAsynHttpClient(rootUrl, uri);
		channelClients.put(systemName, channelAsynHttpClient);
		return channelAsynHttpClient;
	}
	
	public ChannelAsynHttpClient getChannelClient(String systemName) {
		return channelClients.get(systemName);
	}
	
}

/*
 * Starts, stops and restarts an RMI service that binds a PdeRemCmnApi under a registry name and
 * port. main builds the server, creates or reaches the registry with initRegistry, reads the -t,
 * -p, stop and restart arguments, then calls startServer and blocks in checkForShutdown until the
 * bound object stops reporting alive, after which stopServer unbinds it and ends the JVM.
 * isServerAvailable is shared by these paths: each lookup overwrites the remLib field, which the
 * start, stop and restart logic then reads. initRegistry must run before any other registry use,
 * since rmiRegistry is null until then.
 */
package pde.remote.server;

import static pde.ServerConstants.BUILD_DATE;
import static pde.ServerConstants.SERVER_LOGGER;

import java.io.File;
import java.rmi.AccessException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.logging.Level;

import pde.remote.lib.PdeRemCmnApi;
import pde.remote.lib.PdeRemLib;

public class PdeRemServer {
	private String serviceName = "PdeRemServer";
	private int port = 10025;
	private Registry rmiRegistry;
	private String policyFileName = "RemServer.policy";
	private PdeRemLib remLib;
	private long timeoutInSeconds = 0;
	
	public PdeRemServer(String name, int port) throws RemoteException {
		this(name);
		this.port = port;
	}
	public PdeRemServer(String name) throws RemoteException {
		this();
		this.serviceName = name;
	}
	/**
	 * The other constructors call this() before assigning their fields, so these log lines always
	 * show the default name and port.
	 */
	public PdeRemServer() throws RemoteException {
		SERVER_LOGGER.log(Level.INFO, "\n\n*************** PDE_Server.jar (Build: "+ BUILD_DATE+") ***************");
		SERVER_LOGGER.info("Server Name = " + serviceName + "\nServer Port = " + port);
	}
	
	public void setPolicyFileName(String file) {
		if (file != null) {
			this.policyFileName = file;
		}
	}
	public void startServer() throws RemoteException {
		SERVER_LOGGER.info("*************** STARTING REM SERVER ***************");
		File policyFile = new File(policyFileName);
		SERVER_LOGGER.info("Policy file = " + policyFile.getAbsolutePath());
		System.setProperty("java.security.policy", policyFile.getAbsolutePath());
		// The value is in milliseconds, so RMI connections time out after 125 seconds.
		System.setProperty("sun.rmi.transport.connectionTimeout","125000");
		// isServerAvailable refreshes remLib before the null check, so the check reads what the
		// lookup just found; a lookup that fails with RemoteException still returns true but
		// leaves remLib as it was.
		if (isServerAvailable() && remLib != null) {
			SERVER_LOGGER.warning("Another instance of " + serviceName + " is already running...");
			System.exit(0);
		} else {
			SERVER_LOGGER.info("Trying to register new PdeRemLib instance...");
			try {
				this.remLib = new PdeRemCmnApi();
				remLib.setServerTimeoutInSeconds(timeoutInSeconds);
				rmiRegistry.bind(serviceName, remLib);
				SERVER_LOGGER.info(serviceName + " bound in registry running on port " +  port);
			} catch (Exception e) {
				SERVER_LOGGER.severe("PdeRemServer error: " + e.getMessage());
			}
		}
	}
	
	public void stopServer() {
		try {
			rmiRegistry.unbind(serviceName);
		} catch (RemoteException e) {
			SERVER_LOGGER.log(Level.SEVERE, "Error in stopping server.", e);
		} catch (NotBoundException e) {
			SERVER_LOGGER.log(Level.SEVERE, "Error in stopping server.", e);
		}
		SERVER_LOGGER.info("*************** STOPING REM SERVER ***************");
		System.exit(0);
	}
	
	public void initRegistry() throws RemoteException {
		try {
			SERVER_LOGGER.info("# Attempting to start registry on port " +  port);
			// If creating the registry fails, for example because another process already holds
			// the port, the catch falls back to a reference to the registry on that port.
			rmiRegistry = LocateRegistry.createRegistry(port);
			SERVER_LOGGER.info("Created registry on port " + port);
		}catch (RemoteException re) {
			try {
				SERVER_LOGGER.info("# Attempting to connect to registry on port " +  port);
				rmiRegistry = LocateRegistry.getRegistry(port);
			} catch (RemoteException e1) {
				SERVER_LOGGER.info("Unable to connect to rmiregistry on port " + port);
				throw e1;
			}
		}
	}
	
	private boolean checkForShutdown() {
		boolean shutdownFlag = false;
		// Polls every 500 ms and ends when isAlive returns false or a RemoteException occurs; an
		// interrupt only cuts one sleep short, so true is the only value ever returned.
		while(!shutdownFlag) {
			try {
				shutdownFlag = !remLib.isAlive();
				Thread.sleep(500);
			} catch (RemoteException e) {
				shutdownFlag = true;
			} catch (InterruptedException e) {
				
			}
		}
		return shutdownFlag;
	}
	
	public static void main(String[] args) throws RemoteException {
		PdeRemServer server = new PdeRemServer();
		server.initRegistry();
		boolean shutdown = false;
		boolean restart = false;
		
		if (args.length > 0) {
			for (String s : args) {
				SERVER_LOGGER.info("args :: " + s);
				// The number follows the two-letter prefix: "-t30" gives 30 seconds, while "-tx"
				// or a bare "-t" fail to parse and give 20.
				if (s.startsWith("-t") || s.startsWith("-T")) {
					try {
						server.timeoutInSeconds = Long.parseLong(s.substring(2));
					} catch (NumberFormatException nfe) {
						server.timeoutInSeconds = 20;
					}
				}
				if (s.startsWith("-p") || s.startsWith("-P")) {
					server.setPolicyFileName(s.substring(2));
				}
				if (s.equalsIgnoreCase("stop")) {
					shutdown = true;
				}
				if (s.equalsIgnoreCase("restart")) {
					restart = true;
				}
			}
		}
		
		// stop asks a server found by lookup to shut down and returns; restart does the same,
		// waits for that server to end, then starts a new one in this process.
		if (shutdown || restart) {
			if (server.isServerAvailable()) {
				if(server.remLib != null) {
					server.remLib.shutdown();
				}
			}
			if (!restart) {
				return;
			}
			server.awaitEndOfRunningServer();
		}
		server.startServer();
		if (server.checkForShutdown()) {
			server.stopServer();
		}
	}
	
	/**
	 * Waits until the server that was asked to shut down has ended, then takes a registry of this
	 * process's own, so that the restarted server does not find the old one.
	 */
	private void awaitEndOfRunningServer() throws RemoteException {
		try {
			// remLib is not changed inside the loop, so it ends only when isAlive or the sleep
			// throws, which is taken to mean the old server has gone.
			while (remLib != null) {
				remLib.isAlive();
				Thread.sleep(500);
			}
		} catch (RemoteException | InterruptedException e) {
			SERVER_LOGGER.info("The running " + serviceName + " has ended.");
		}
		remLib = null;
		initRegistry();
	}

	public boolean isServerAvailable() {
		try {
			remLib = (PdeRemLib) rmiRegistry.lookup(serviceName);
		} catch (NotBoundException e) {
			SERVER_LOGGER.warning("# " + serviceName + " is not bound to registry on port " + port);
			return false;
		} catch (AccessException e) {
			SERVER_LOGGER.warning("# Access denied by the registry on port " + port);
			return false;
		} catch (RemoteException e) {
			SERVER_LOGGER.warning("# Unable to connect to the registry on port " + port);
		}
		return true;
	}
}

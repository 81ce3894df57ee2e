/*
 * Watches a remote server reached through Java RMI at a settable address and reports its
 * availability to Observers. Setting the address starts a single-threaded scheduler that pings the
 * server every PING_INTERVAL_IN_SECONDS, passing this client's id through keepAlive. Observers are
 * notified only when the up/down state flips, and also whenever the address changes. stopRemServer
 * cancels the pinging, then either shuts the whole server down or detaches only this client,
 * asking the user first when other clients share a server on the loopback address.
 */
package pde.manager;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.util.Observable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.swing.JOptionPane;

import pde.Constants;
import pde.controls.PecFormManager;
import pde.device.lib.PdeDevice;
import pde.remote.lib.PdeRemLib;

/**
 * The ServerMonitor class monitors the availability of
 * the PdeRemServer located at a given InetAddress.
 */

public class ServerMonitor extends Observable
{
    private InetAddress remoteLibAddr;
    private ScheduledExecutorService scheduler;
    private ScheduledFuture<?> future;
    /**
     * Read when pinging is scheduled, so a change takes effect only on the next call to
     * keepRemServersAlive.
     */
    public long PING_INTERVAL_IN_SECONDS = 5;
    
    /**
     * Creates a fresh scheduler each call; an earlier one is shut down first, so that only one
     * ping runs and stopRemServer can stop it.
     */
    public void keepRemServersAlive()
    {
        if (this.scheduler != null)
            this.scheduler.shutdownNow();
        Runnable pingRemServer = new PingRemServerTask();
        this.scheduler = Executors.newScheduledThreadPool (1);
        
        if (!this.scheduler.isShutdown())
        {
            // Initial delay of zero: the first ping runs at once, then every interval.
            this.future = this.scheduler.scheduleAtFixedRate (pingRemServer, 0, PING_INTERVAL_IN_SECONDS, TimeUnit.SECONDS);
        }
    }

    private final class PingRemServerTask implements Runnable
    {
        PingRemServerTask()
        {
        }
        
        @Override
        public void run()
        {
            // State is compared before and after the ping so observers hear only about
            // transitions, not about every ping.
            boolean initialServerStatus = isRemServerRunning;
            try
            {
                PdeRemLib remLib = getRemoteLibAt (remoteLibAddr);
                // A successful keepAlive is what marks the server as running.
                remLib.keepAlive(PdeMgrFactory.getInstance ().getClientId());
                
                isRemServerRunning = true;
            }
            catch (RemoteException re)
            {
                Constants.LOGGER.severe("Ping to RemServer at " + remoteLibAddr.getHostAddress() + " failed. " + re.getMessage());
                isRemServerRunning = false;
            }
            catch (MalformedURLException murle)
            {
                // A malformed URL is logged but leaves the running flag as it was.
                Constants.LOGGER.severe("Ping to RemServer at " + remoteLibAddr.getHostAddress() + " failed. " + murle.getMessage());
            }
            catch (NotBoundException nbe)
            {
                Constants.LOGGER.severe("Ping to RemServer at " + remoteLibAddr.getHostAddress() + " failed. " + nbe.getMessage());
                isRemServerRunning = false;
            }
           
            if (isRemServerRunning != initialServerStatus)
            {
                setChanged();
                notifyObservers();
            }
            
        }
    }
    
    /**
     * Starts true, so the first failed ping counts as a change and notifies observers.
     */
    private boolean isRemServerRunning = true;
    
    private PdeRemLib offlineRemLibImpl;

    public boolean isConnectedToServer()
    {
        return isRemServerRunning;
    }

    public void stopRemServer()
    {
        // Requires keepRemServersAlive to have run, since future and scheduler are created there;
        // cancel(true) interrupts a ping in progress.
        boolean cancelResult = this.future.cancel (true);
        Constants.LOGGER.fine ("Cancel result " + cancelResult);
        Constants.LOGGER.fine ("Done? " + this.future.isDone());
        Constants.LOGGER.fine ("Cancelled? " + this.future.isCancelled());
        
        this.scheduler.shutdown();
        
        try
        {
            PdeRemLib remLib = getRemoteLibAt (remoteLibAddr);
            // The prompt appears only if more than one client is connected and the server is at a
            // loopback address; otherwise the full shutdown proceeds without asking.
            int connectedClientCount = remLib.getClientCount();

            int response = JOptionPane.YES_OPTION;
            
            if (connectedClientCount > 1 && remoteLibAddr.isLoopbackAddress())
            {
                response = JOptionPane.showConfirmDialog(PecFormManager.getMgr().getMainApplicationForm(),
                        "There are other clients connected to the PdeRemServer running at " + remoteLibAddr.getHostAddress() + ". \n" +
                                "Do you want to shutdown the RemServer?",
                    "PdeRemServer",
                     JOptionPane.YES_NO_OPTION);
            }
            
            if (response == JOptionPane.YES_OPTION)
            {
                remLib.shutdown();
                Constants.LOGGER.info("<<< SHUTDOWN >>>  $$$$$ FORCED");
                // Waiting here means the flag and the notification come only after the server has
                // stopped answering.
                awaitEndOfRemServer(remLib);
                isRemServerRunning = false;
                
                setChanged();
                notifyObservers();
            }
            else
            {
                // Declining detaches just this client by id and leaves the server running for the
                // others; the running flag and observers are not touched.
                remLib.shutdown(PdeMgrFactory.getInstance().getClientId());
                Constants.LOGGER.info ("<<< SHUTDOWN >>>  " + PdeMgrFactory.getInstance().getClientId());
            }

        }
        catch (RemoteException re)
        {
            Constants.LOGGER.severe("Failure while attempting to shutdown RemServer at " 
                    + remoteLibAddr.getHostAddress() + " failed. " + re.getMessage());
            // If the server cannot be reached, it is treated as stopped, but observers are not
            // notified from this path.
            isRemServerRunning = false;
        }
        catch (MalformedURLException murle)
        {
            Constants.LOGGER.severe("Failure while attempting to shutdown RemServer at " 
                    + remoteLibAddr.getHostAddress() + " failed. " + murle.getMessage());
        }
        catch (NotBoundException nbe)
        {
            Constants.LOGGER.severe("Failure while attempting to shutdown RemServer at "
                    + remoteLibAddr.getHostAddress() + " failed. " + nbe.getMessage());
            isRemServerRunning = false;
        }
    }
    
    /**
     * Waits until the server asked to shut down has ended and left its port, so that a local
     * server started next takes the port itself.
     */
    private void awaitEndOfRemServer(PdeRemLib remLib)
    {
        try
        {
            while (true)
            {
                // Each call succeeds while the server answers, with a 200 ms pause between calls;
                // the first RemoteException ends the loop.
                remLib.isAlive();
                Thread.sleep(200);
            }
        }
        catch (RemoteException | InterruptedException e)
        {
            Constants.LOGGER.info("RemServer at " + remoteLibAddr.getHostAddress() + " has ended.");
        }
    }

    public PdeRemLib getRemoteLibAt (InetAddress addr) throws RemoteException, MalformedURLException, NotBoundException
    {
        PdeRemLib stub = null;
        try
        {
            // The registry is found on fixed port 10025 and the server under the name
            // "PdeRemServer"; a fresh stub is fetched on every call rather than cached.
            Registry registry = LocateRegistry.getRegistry(addr.getHostAddress(), 10025);
            stub = (PdeRemLib) registry.lookup("PdeRemServer");
        } catch (RemoteException re)
        {
            Constants.LOGGER.severe("" + re.getMessage());
            throw re;
        } catch (NotBoundException nbe)
        {
            Constants.LOGGER.severe("" + nbe.getMessage());
            throw nbe;
        }

        return stub;
    }
    
    public PdeRemLib getRemLibImpl(PdeDevice.PdeDeviceAccessMode accessMode) throws RemoteException, MalformedURLException, NotBoundException
    {
        return getRemoteLibAt(this.remoteLibAddr);
    }

    public InetAddress getRemoteLibAddress()
    {
        return remoteLibAddr;
    }

    public void setRemoteLibAddress(InetAddress remoteLibAddr)
    {
        this.remoteLibAddr = remoteLibAddr;
        // Restarts pinging against the new address, dropping any scheduler for the old one, then
        // notifies observers even if the address is unchanged.
        keepRemServersAlive();
        setChanged();
        notifyObservers();
    }
}

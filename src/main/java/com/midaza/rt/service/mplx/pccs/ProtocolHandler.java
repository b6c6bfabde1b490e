package com.midaza.rt.service.mplx.pccs;

import com.midaza.rt.concurrency.CCSException;
import com.midaza.rt.concurrency.ConcurrencyControlService;
import com.midaza.rt.concurrency.ConcurrentOperation;
import com.midaza.rt.concurrency.Scheduler;
import com.midaza.rt.concurrency.SchedulerResult;
import com.midaza.rt.concurrency.TransactionContext;
import com.midaza.rt.concurrency.scheduler.GenericTransactionContext;
import com.midaza.rt.concurrency.scheduler.client.PCCSConstants;
import com.midaza.rt.concurrency.scheduler.strict2pl.Strict2PLTransactionContext;
import com.midaza.rt.io.BinaryInputStream;
import com.midaza.rt.io.BinaryOutputStream;
import com.midaza.rt.net.binary.CommandSwitch;
import com.midaza.rt.net.binary.Connection;
import com.midaza.rt.net.binary.ConnectionEvent;
import com.midaza.rt.net.binary.ConnectionListener;
import com.midaza.rt.net.binary.ConnectionManager;
import com.midaza.rt.net.binary.Job;
import com.midaza.rt.net.binary.ResponseDispatcher;
import com.midaza.rt.service.mplx.Service;
import com.midaza.rt.util.audit.AuditEventBroadcaster;
import com.midaza.rt.util.container.MapOfIntToObject;
import com.midaza.rt.util.context.Context;
import com.midaza.rt.util.context.ContextException;
import com.midaza.rt.util.message.Message;
import com.midaza.rt.util.message.MessageSink;
import com.midaza.rt.util.message.MessageWaiter;
import com.midaza.rt.util.message.NoDeliveryException;
import com.midaza.rt.util.scope.Scope;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Protocol handler for POETs concurrency control service (PCCS).
 * See {@link PCCSConstants} for a description of the protocol's messages. The
 * following configuration settings are valid:
 * 
 * <pre><code>
 * entries:
 * 
 *   verboseMode            
 *     = 0 -   standard                  
 *     > 1 -   verbose mode              
 *         
 *   services: 
 *   
 *      pccs:
 *        scopes :     
 *        * - TOPLEV                  
 *        The top-level scopes to create on startup. On default one top-level scope is
 *        created named 'concurrency' in addition to the unnamed standard scope.
 * 
 *        clientResponseTimeOut: (in ms, on default = 1000)
 *        The maximum number of milliseconds to wait for a response from the client. On default
 *        1 second (one thousand milliseconds) are reserved for that. (@see MessageWaiter)     
 * </code></pre>
 */
public final class ProtocolHandler implements PCCSConstants, com.midaza.rt.service.mplx.ProtocolHandler {

	// Configuration settings
	
    /** This protocol handler's configuration section */     
    static public final String SECTION_PCCS       = "pccs";
    /** Configuration path on the context hierarchy */
    static public final String[] PATH_PCCS        = new String[] { "services", SECTION_PCCS };
    
    // Configuration keys
    
    /** Configuration key for the top-level scopes to create on startup */ 
    static public final String KEY_SCOPES = "scopes";
    /** Default top-level scope to create on startup */ 
    static public final String[] DEFAULT_SCOPES = new String[]{ "concurrency" };
    
    /** Configuration key - verbose mode */
    static public final String KEY_VERBOSE_MODE = "verboseMode";
    /** Configuration key - maximum milliseconds to wait for the client's response */
    static public final String KEY_CLIENT_RESPONSE_TIME_OUT = "clientResponseTimeOut";
    /** Default milliseconds to wait for the client's response */
    static public final int DEFAULT_CLIENT_RESPONSE_TIME_OUT = 1000;
    
    /**
     * A Map holding the Scopes.
     */
    private final MapOfIntToObject id2scope = new MapOfIntToObject();
    /** The id of the next scope; ids of removed scopes are not given again. */
    private int nextScopeID;
    /**
     * A Map holding the Scopes for names.
     */
    private final Map name2scope = new HashMap();
    
    /**
     * A Map holding the Schedulers for Scopes.
     */
    private final MapOfIntToObject schedulers = new MapOfIntToObject();
    
    /**
     * A Map to hold, per client, the list of Scopes that client asked for.
     */
    private final MapOfIntToObject clientid2scope = new MapOfIntToObject();
    
    /** We create the Concurrency Control Service on demand */
    private ConcurrencyControlService ccs;

    /** verbose level parsed from config file */
    private boolean trace = false;

    /** dispatches response messages from external components to this service */
    private ResponseDispatcher forResponses = new ResponseDispatcher();

    /** dispatches request messages from external components to this service */
    private MessageSink forRequests;

    /** pushs messages to the outside */
    private MessageSink outgoing;

    /** time out in milli secs for a client response to a request */
    private int clientResponseTimeOut = DEFAULT_CLIENT_RESPONSE_TIME_OUT;

    AuditEventBroadcaster auditing;

    /** Holds active transactions, mapped by clients */
    private final MapOfIntToObject clientStates = new MapOfIntToObject();

    private ConnectionManager connectionMgr;

    /**
     * Aborts a client transactions, once the client goes away.
     */
    private final ConnectionListener connectionListener = new ConnectionListener() {
        public void connectionOpened(ConnectionEvent e) {
        }

        public void connectionTerminated(ConnectionEvent e) {
            int clientID = e.getConnection().getID();
            closeTransactions(clientID);
            removeScopeAndScheduler(clientID);
        }

        public void connectionFailed(ConnectionEvent e) {
        }
    };    

    /**
     * Gets the Concurrency Control Service instance. The CCS is created on
     * first use.
     */
    private synchronized ConcurrencyControlService getCCS() {
        if (ccs == null) {
            ccs = new ConcurrencyControlService(Context.get());
        }
        return ccs;
    }

    /**
     * Retrieves a scope for its unique id.
     * 
     * @param scopeID id of the scope to retrieve
     * @return the corresponding scope or null if none is found
     */
    private Scope getScope(int scopeID) {
        synchronized (name2scope) {
            return (Scope) id2scope.get(scopeID);
        }
    }

    /**
     * Retrieves the scheduler matching a scope.
     * 
     * @param scope a scope to retrieve the scheduler for
     * @return the corresponding scheduler or null if none is found
     */
    private Scheduler getScheduler(Scope scope) {
        synchronized (name2scope) {
            return (Scheduler) schedulers.get(scope != null ? scope
                    .hashCode() : 0);
        }
    }

    /**
     * Creates a new scope.
     * @param name the name of the Scope
     * @return the created scope
     */
    private ServerScope createScopeAndScheduler(String name) {

        // create a new Scope
        Scheduler scheduler = null;
        int scopeID = nextScopeID++;
        Scope scope = null;
        scope = new ServerScope(scopeID,name);
        try {
            scheduler = getCCS().makeScheduler(scope);
        } catch (CCSException e) {
            auditing.raiseError(e);
            return null;
        }
        id2scope.put(scopeID, scope);
        name2scope.put(name, scope);
        schedulers.put(scope.hashCode(), scheduler);
        return (ServerScope) scope;
    }

    /**
     * Creates top-level scopes on startup. There is always one top-level scope
     * named <code>null</code>! In addition these other top-level scopes are created
     * according the provided names.
     * 
     * @throws ContextException on configuration errors
     * @throws CCSException on concurrency control service failures
     */
    void initScopes(String[] scopeNames) throws ContextException, CCSException {
        int csnl = scopeNames == null ? 0 : scopeNames.length;
        ServerScope scope;
        if (csnl <= 0) 
        	auditing.raiseWarning("pccs - no scopes found");
        Context ctxt = null;
        try {
			ctxt = Service.getPublishingContext();
		} catch (Exception e) {
			auditing.raiseError(e);
			return;
		}
        try {
            /**
             * Publish global data like the protocol identification.
             */
            ctxt.set(PATH_PCCS, "protocolID", Integer.toString(Protocol.PCCS_ID));
            ctxt.set(PATH_PCCS, "protocolVersion",
                    Integer.toString(Protocol.PCCS_VERSION));

            /**
             * create standard scope
             */
            scope = createScopeAndScheduler(null);
            String [] path;
            if (scope != null) {
                path = scope.getPath(1); 
                path[path.length - 1] = SECTION_PCCS;
                ctxt.set(path, "scopeID", Integer.toString(scope.getId()));
            }

            for (int i = 0; i < csnl; i++) {
                scope = createScopeAndScheduler(scopeNames[i]);
                if (scope == null) {
                    continue;
                }
                // store the scopeID
                path = scope.getPath(1); 
                path[path.length - 1] = SECTION_PCCS;
                ctxt.set(path, "scopeID",Integer.toString(scope.getId()));
            }
        } finally {
            ctxt.close();
        }
    }

    //----------------------------------------------------------------------
    // implementation of abstract superclass
    //----------------------------------------------------------------------

    public MessageSink forRequests() {
        return trace ? new MessageSink() {			
						public void push(Message msg) throws NoDeliveryException {
				            auditing.raiseInfo("pccs - incoming "
				                    + msg.toString());
							forRequests.push(msg);
						}
            		} : forRequests;
    }

    public MessageSink forResponses() {
        return trace ? new MessageSink() {			
						public void push(Message msg) throws NoDeliveryException {
				            auditing.raiseInfo("pccs - incoming "
				                    + msg.toString());
							forResponses.push(msg);
						}
            		} : forResponses;
    }

    /**
     * Creates the handler, reads its configuration and creates the
     * configured scopes.
     * 
     * @param connectionMgr the connection manager to listen on
     * @param out the sink for outgoing messages
     * @param audit the broadcaster for audit events
     */
    public ProtocolHandler(ConnectionManager connectionMgr, final MessageSink out,
            final AuditEventBroadcaster audit) {
        this.connectionMgr = connectionMgr;
        auditing = audit;
        connectionMgr.addConnectionListener(connectionListener);
        try {
            Context ctxt = Context.get();
            trace = ctxt.getInteger(PATH_PCCS, KEY_VERBOSE_MODE,ctxt
                    .getInteger(null, KEY_VERBOSE_MODE, 0)) > 1;

            String[] scopeNames = ctxt.getStrings(PATH_PCCS, KEY_SCOPES, DEFAULT_SCOPES);
            clientResponseTimeOut = ctxt.getInteger(PATH_PCCS,
                    KEY_CLIENT_RESPONSE_TIME_OUT, DEFAULT_CLIENT_RESPONSE_TIME_OUT);
            initScopes(scopeNames);
        } catch (ContextException e) {
            auditing.raiseError(e);
        } catch (CCSException e) {
            auditing.raiseError(e);
        }
        MessageSink[] cmdSinks = new MessageSink[] { new MessageSink() {
            public void push(Message msg) throws NoDeliveryException {
                handleSubmitOperation((Job) msg);
            }
        }, new MessageSink() {
            public void push(Message msg) throws NoDeliveryException {
                handleSubmitWork((Job) msg);
            }
        }, new MessageSink() {
            public void push(Message msg) throws NoDeliveryException {
                handleSubmitTransaction((Job) msg);
            }
        }, new MessageSink() {
            public void push(Message msg) throws NoDeliveryException {
                handleGetScopeID((Job) msg);
            }
        } };
        forRequests = new CommandSwitch(cmdSinks);
        outgoing = out;
        if (trace) {
            final MessageSink _outgoing = outgoing;
            outgoing = new MessageSink() {				
				public void push(Message msg) throws NoDeliveryException {
					auditing.raiseInfo("pccs - outgoing "
					        + msg.toString());
					 _outgoing.push(msg);
				}
			};
        }
    }

    /**
     * Returns all transcations for this client. 
     * Once this client goes away all its
     * transactions will be aborted.
     * @param clientID the id of the client
     * @return a MapOfIntToObject holding TransactionContexts for this connection. They 
     * are differentiated by their client transaction ids.
     */
    protected MapOfIntToObject getTransactions(int clientID) {
        Object transactions;
        synchronized (clientStates) {
            transactions = clientStates.get(clientID);
            if (transactions == null) {
                transactions = new MapOfIntToObject();
                clientStates.put(clientID, transactions);
            }
        }
        return (MapOfIntToObject) transactions;
    }

    /**
     * Finds a previously created transaction context on the server side.
     * 
     * @param clientID the id of the client
     * @param transactionID the id of the transaction to find
     * @return the corresponding transaction context or null if none is found
     * @throws CCSException on concurrency control service failures
     */
    TransactionContext findTransaction(int clientID, int transactionID) throws CCSException {
        TransactionContext txc = null;
        MapOfIntToObject txns = getTransactions(clientID);
        synchronized (txns) {
            txc = (TransactionContext) txns.get(transactionID);
        }
        return txc;
    }

    /**
     * Creates a transaction context on the server side.
     * 
     * @param clientID the id of the client
     * @param scope the scope to create the transaction context in
     * @param parentTxnID id of the client's parent transaction
     * @param txnID id of the corresponding client transaction
     * @param withRevocation if true transaction may be revoked by this server
     *            module
     * @return the corresponding transaction context
     * @throws CCSException if either the scheduler could not be found or the
     *             transaction context could not be created
     */
    TransactionContext createTransaction(int clientID, Scope scope, int parentTxnID, int txnID, boolean withRevocation)
            throws CCSException {

        TransactionContext txc = null;
        MapOfIntToObject txns = getTransactions(clientID);
        synchronized (txns) {
            txc = (TransactionContext) txns.get(txnID);
            if (txc == null) {
                TransactionContext parentTc = null;
                if (0 != parentTxnID) {
                    parentTc = (TransactionContext) txns.get(parentTxnID);
                    if (parentTc == null) {
                        // allocate intermediate parent transaction here
                        parentTc = createTransactionContext(clientID, scope, null, parentTxnID,
                                withRevocation);
                        txns.put(parentTxnID, parentTc);
                    }
                }
                txc = createTransactionContext(clientID, scope, parentTc, txnID, withRevocation);
                txns.put(txnID, txc);
            }
        }
        return txc;
    }

    TransactionContext removeTransaction(int clientID, Scope scope, int parentTxnID, int txnID,
            boolean withRevocation) throws CCSException {

        TransactionContext txc = null;
        MapOfIntToObject txns = getTransactions(clientID); 
        synchronized (txns) {
            if (txnID != 0) {
                txc = (TransactionContext) txns.get(txnID);
            }
            if (txc != null) {
                removeTransactionContext(txns, txc);
                TransactionContext parent = txc.getParent();
                if (parent != null) {
                    parent.removeSubtransaction(txc);
                }
            } else {
                TransactionContext parent = null;
                if (0 != parentTxnID) {
                    parent = (TransactionContext) txns.get(parentTxnID);
                    if (parent == null) {
                        parent = createTransactionContext(clientID, scope, null, parentTxnID,
                                withRevocation);
                    }
                }
                txc = createTransactionContext(clientID, scope, parent, txnID, withRevocation);
            }
        }
        return txc;
    }

    /**
     * Creates a transaction context on the server side.
     * @param clientID the id of the client creating the transaction context
     * @param scope the scope to create the transaction context in
     * @param parent the parent transaction context
     * @param txnID the server side transaction id (delivered from client)
     * @param withRevocation if true transaction context may be revoked by this
     *            service
     * @return the resulting transaction context
     * @throws CCSException if either the scheduler could not be found or the
     *             transaction context could not be created
     */
    TransactionContext createTransactionContext(int clientID, Scope scope, TransactionContext parent, int txnID,
            boolean withRevocation) throws CCSException {

        TransactionContext txc = null;
        Scheduler scheduler = null;
        scheduler = getScheduler(scope);
        txc = scheduler.createTransactionContext(parent); 
        txc.setRevocation(new TransactionContextExtension(txc, clientID, scope, txnID, withRevocation));
        return txc;
    }

    TransactionContext removeTransactionContext(MapOfIntToObject txns, TransactionContext txc) {
        TransactionContext removed = null;
        int clientTxnId = 0;
        if (txc != null) {
            Enumeration childs = txc.getChilds();
            while (childs.hasMoreElements()) {
                TransactionContext child = (TransactionContext) childs.nextElement();
                if (child instanceof TransactionContextExtension) {
                    clientTxnId = ((TransactionContextExtension) child).getClientTxnID();
                    removed = (TransactionContext) txns.remove(clientTxnId);
                } else {
                    removeTransactionContext(txns, child);
                }
            }
        }
        return removed;
    }

    /**
     * Aborts all transactions currently active by a specified client.
     * 
     * @param clientID the client's id to close all transactions for
     */
    protected void closeTransactions(int clientID) {
        Object txns;
        synchronized (clientStates) {
            txns = clientStates.remove(clientID);
        }
        if (txns != null) {
            for (Iterator iter = ((MapOfIntToObject) txns)
                    .iterator(); iter.hasNext();) {
                try {
                    TransactionContext txc = (TransactionContext) iter
                            .next();
                    // Each transaction is aborted by the scheduler of the scope it was created in.
                    Scope scope = ((TransactionContextExtension) txc.getRevocation()).scope;
                    SchedulerResult result = getScheduler(scope).submitOperation(txc, null, ConcurrentOperation.ABORT);
                    if (result != SchedulerResult.EXECUTE) {
                        // couldn't abort transaction? should we try it again?
                        auditing.raiseWarning("pccs - could not abort client no. " + clientID
                                        + " transaction");
                    }
                    iter.remove();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    auditing.raiseWarning("pccs - could not abort client no. " + clientID
                                    + " transaction");
                } catch (CCSException e) {
                    auditing.raiseError(e);
                }
            }
        }
    }

    /**
     * Removes a scope from clientid2scope and burst a Scope if all clients
     * associated with it are gone.
     * 
     * @param clientID the clientid that remains a scope mapping in the map
     */
    protected void removeScopeAndScheduler(int clientID) {
        synchronized (name2scope) {
            List scopes = (List) clientid2scope.remove(clientID);
            if (scopes == null) {
                // the client never requested a scope
                return;
            }
            for (Iterator iter = scopes.iterator(); iter.hasNext();) {
                ServerScope scope = (ServerScope) iter.next();
                scope.decLinkcount();
                if (scope.getLinkcount() == 0) {
                    int scopeID = scope.getId();
                    String scopeName = scope.getName();
                    id2scope.remove(scopeID);
                    name2scope.remove(scopeName);
                    schedulers.remove(scope.hashCode());
                }
            }
        }
    }

    /**
     * Serves the submit operation request.
     * 
     * @param msg the request
     * @throws NoDeliveryException
     */
    void handleSubmitOperation(Job msg) throws NoDeliveryException {

        ConcurrentOperation operation = null;
        Scope scope = null;
        SchedulerResult result = null;
        int clientID = 0;
        int clientTxnID = 0;
        int parentTxnID = 0;
        boolean withRevocation = false;
        try {
            // decode arguments
            BinaryInputStream is = msg.getInputStream();
            int scopeID = is.readInt();

            scope = getScope(scopeID);
            if (scope == null) {
                throw new NoDeliveryException(msg, "unknown scope " + scopeID);
            }
            clientID = msg.getSenderID();
            parentTxnID = is.readInt();
            clientTxnID = is.readInt();
            byte op = is.readByte();
            withRevocation = (op & OP_REVOCATION) == OP_REVOCATION;
            operation = ConcurrentOperation.make(op);
            Long opval = new Long(is.readLong());
            msg.getPackage().free();

            // process command
            TransactionContext txc = null;
            if (operation.isTerminating()) {
                txc = findTransaction(clientID, clientTxnID);
            } else {
                txc = createTransaction(clientID, scope,parentTxnID, clientTxnID, withRevocation);
            }
            
            if (null == txc) {
                result = SchedulerResult.EXECUTE;
            } else {
                Scheduler scheduler = getScheduler(scope); 
                result = scheduler.submitOperation(txc, opval, operation);
            }
        } catch (InterruptedException e) {
            throw new NoDeliveryException(msg, "operation interrupted");
        } catch (CCSException e) {
            fail(msg, e);
            return;
        } catch (RuntimeException e) {
            fail(msg, e);
            return;
        } finally {
            if (operation != null && operation.isTerminating()) {
                try {
                    removeTransaction(clientID, scope, parentTxnID, clientTxnID, withRevocation);
                } catch (CCSException e) {
                }
            }
        }

        // reply result
        Job reply = msg.createResponse();
        BinaryOutputStream os = reply.getOutputStream();
        os.writeByte(result.toByte()).flush();
        outgoing.push(reply);
    }

    /**
     * Serves the submit work request.
     * 
     * @param msg the request
     * @throws NoDeliveryException
     */
    void handleSubmitWork(Job msg) throws NoDeliveryException {
        SchedulerResult result = null;

        try {
            // decode arguments
            BinaryInputStream is = msg.getInputStream();
            int scopeID = is.readInt();
            Scope scope = getScope(scopeID);
            if (scope == null) {
                throw new NoDeliveryException(msg, "unknown scope " + scopeID);
            }
            int clientID = msg.getSenderID();
            int parentTxnID = is.readInt();
            int clientTxnID = is.readInt();
            int count = is.readInt();
            if (count <= 0) {
                throw new NoDeliveryException(msg, "invalid number of operations");
            }
            List operationList = new ArrayList();
            List opvalList = new ArrayList();
            boolean withRevocation = false;
            for (int i = 0; i < count; i++) {
                byte op = is.readByte();
                if (!withRevocation) {
                    // indicate that we will revoke the whole transaction
                    withRevocation = (op & OP_REVOCATION) == OP_REVOCATION;
                }
                operationList.add(ConcurrentOperation.make(op));
                opvalList.add(new Long(is.readLong()));
            }
            ConcurrentOperation[] operations = (ConcurrentOperation[]) operationList
                    .toArray(new ConcurrentOperation[operationList.size()]);
            Object[] opvals = opvalList.toArray();
            msg.getPackage().free();

            TransactionContext txc = createTransaction(clientID, scope, parentTxnID, clientTxnID, withRevocation);
            Scheduler scheduler = getScheduler(scope); 
            result = scheduler.submitWork(txc, opvals, operations);

        } catch (InterruptedException e) {
            throw new NoDeliveryException(msg, "operation interrupted");
        } catch (CCSException e) {
            fail(msg, e);
            return;
        } catch (RuntimeException e) {
            fail(msg, e);
            return;
        }

        // reply result
        Job reply = msg.createResponse();
        BinaryOutputStream os = reply.getOutputStream();
        os.writeByte(result.toByte()).flush();
        outgoing.push(reply);
    }

    /**
     * Serves the submit transaction request.
     * 
     * @param msg the request
     * @throws NoDeliveryException
     */
    void handleSubmitTransaction(Job msg) throws NoDeliveryException {
        fail(msg, "pccs - submit transaction not yet implemented");
    }

    /**
     * Serves the get scope id request.
     * 
     * @param msg the request
     * @throws NoDeliveryException
     */
    void handleGetScopeID(Job msg) throws NoDeliveryException {
        int count = 0;
        int[] scopeID = null;
        Scope scope = null;
        try {
            // decode arguments
            BinaryInputStream is = msg.getInputStream();
            count = is.readInt();
            if (count <= 0) {
                throw new NoDeliveryException(msg, "invalid number of scope names");
            }
            List ids = new ArrayList();
            /**
             * read the strings and return new scopeIDs 
             */
            for (int i = 0; i < count; i++) {
                String scopeName = is.readString();
                synchronized (name2scope) {
                    scope =(ServerScope) name2scope.get(scopeName);
                    if(scope == null) {
                        scope = createScopeAndScheduler(scopeName);
                    } else {
                        // some other client has registered allready
                    ((ServerScope)scope).incLinkcount();
                    } 
                    if (scope != null) {
                        List scopes = (List) clientid2scope.get(msg.getSenderID());
                        if (scopes == null) {
                            scopes = new ArrayList();
                            clientid2scope.put(msg.getSenderID(), scopes);
                        }
                        scopes.add(scope);
                    }
                }
                ids.add(new Integer(((ServerScope) scope).getId()));
            }
            scopeID = new int[count];
            for (int i = 0; i < count; i++) {
                scopeID[i] = ((Integer) ids.get(i)).intValue();
            }
            msg.getPackage().free();
        } catch (RuntimeException e) {
            fail(msg, e.toString());
            return;
        }
        // pack arguments into reply
        Job reply = msg.createResponse();
        BinaryOutputStream os = reply.getOutputStream();
        os.writeInt(count);
        
        for (int i = 0; i < count; i++) 
            os.writeInt(scopeID[i]);
        os.flush();
        outgoing.push(reply);
    }

    /**
     * Sends a request to the client and waits for its response.
     * 
     * @param msg the request
     * @return the reply to this message
     * @throws NoDeliveryException
     * @throws InterruptedException
     */
    private synchronized Job invokeRequestAndGetResponse(Job msg) throws NoDeliveryException,
            InterruptedException {
        MessageWaiter waiter = new MessageWaiter(clientResponseTimeOut);
        forResponses.register(msg.getJobID(), waiter);
        try {
            outgoing.push(msg);
            Job reply = (Job) waiter.pull();
            return reply;
        } finally {
            forResponses.unregister(msg.getJobID(), waiter);
        }
    }

    /**
     * Puts out an error message for a job.
     * @param job the job to be answered by the error message
     * @param t the exception which lead to a failure
     * @throws NoDeliveryException the server should fail
     */
    private void fail(Job job, Throwable t) throws NoDeliveryException {
        fail(job, t.toString());
    }

    /**
     * Puts out an error message for a job.
     * @param job the job to be answered by the error message
     * @param msg the message to be delivered back to the client
     * @throws NoDeliveryException the server should fail
     */
    private void fail(Job job, String msg) throws NoDeliveryException {
        Job reply = job.createResponse();
        reply.setCommandID(-1);
        BinaryOutputStream os  = reply.getOutputStream();
        os.writeString(msg).flush();
        outgoing.push(reply);
        throw new NoDeliveryException(job, "concurrency control service failure (" + msg + ")");
    }

    class TransactionContextExtension extends Strict2PLTransactionContext {

        private TransactionContext txn;
        private int clientID;
        private final Scope scope;
        private int clientTxnID;
        private boolean withRevocation;

        TransactionContextExtension(TransactionContext txn, int clientID, Scope scope, int clientTxnID,
                boolean withRevocation) {
            super(txn);
            this.txn = txn;
            this.clientID = clientID;
            this.scope = scope;
            this.clientTxnID = clientTxnID;
            this.withRevocation = withRevocation;
        }

        public int getClientID() {
            return this.clientID;
        }

        public int getClientTxnID() {
            return this.clientTxnID;
        }

        public boolean tryUnlock(Object opval, ConcurrentOperation op)
                throws com.midaza.rt.concurrency.CCSException {
            if (!withRevocation) {
                return false;
            }
            int channel = 10; // client channel
            int commandID = 11; // revocation command
            TransactionContext p = txn.getParent();
            int parentTxnID = p == null ? 0 : ((GenericTransactionContext) p).getID();
            ((GenericTransactionContext) txn).getID();
            Connection conn = connectionMgr.getConnection(getClientID());
            if (conn == null) {
                // going to revoke a client transaction on a client
                // which is not reachable
                return noLongerReachable();
            }
            Job job = conn.createJob(commandID, channel);
            BinaryOutputStream os = job.getOutputStream();
            os.writeInt(0); // scope id
            os.writeInt(parentTxnID);
            os.writeInt(clientTxnID);
            os.writeByte(op.asRevocationByte());
            os.writeLong(opval == null ? 0 : ((Number) opval).longValue());
            os.flush();
            Job reply = null;
            try {
                reply = invokeRequestAndGetResponse(job);
            } catch (NoDeliveryException e) {
                return noLongerReachable();
            } catch (InterruptedException e) {
                return noLongerReachable();
            }
            BinaryInputStream is = reply.getInputStream();
            SchedulerResult result = SchedulerResult.make(is.readByte());
            is.close();
            return result == SchedulerResult.EXECUTE || result == SchedulerResult.VERIFY;
        }

        private boolean noLongerReachable() {
            if (trace) {
                auditing.raiseInfo("client " + clientID
                        + " no longer reachable: aborting transaction " + txn);
            }
            setInactive();
            return true;
        }
    }

    /**
     * PCCS server side scopes
     */
    private static class ServerScope extends Scope {
        private int id;
        private String name;
        private int linkcount;

        public ServerScope(int id,String name) {
            this.name = name;
            this.id = id;
            this.linkcount = 1;
        }

        public int getId() {
            return this.id;
        }

        public int getLinkcount() {
            return this.linkcount;
        }

        public void incLinkcount() {
            this.linkcount++;
        }

        public void decLinkcount() {
            this.linkcount--;
        }
        
        public String getName() {
            return this.name;
        }

        public Scope getParent() {
            return null;
        }
        
        public boolean equals(Object other) {
            if (other != null && other instanceof ServerScope) {
                ServerScope o = (ServerScope) other;
                return id == o.id;
            }
            return false;
        }
        
        public int hashCode() {
            return getId();
        }
    }
}

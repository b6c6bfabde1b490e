package com.midaza.rt.concurrency.scheduler.client;

import com.midaza.rt.concurrency.CCSException;
import com.midaza.rt.concurrency.ConcurrentOperation;
import com.midaza.rt.concurrency.Scheduler;
import com.midaza.rt.concurrency.SchedulerResult;
import com.midaza.rt.concurrency.TransactionContext;
import com.midaza.rt.concurrency.scheduler.GenericTransactionContext;
import com.midaza.rt.db.BindingSupport;
import com.midaza.rt.io.BinaryInputStream;
import com.midaza.rt.io.BinaryOutputStream;
import com.midaza.rt.net.binary.Connection;
import com.midaza.rt.net.binary.Job;
import com.midaza.rt.net.binary.ResponseDispatcher;
import com.midaza.rt.net.binary.ResponseSwitch;
import com.midaza.rt.util.container.MapOfIntToObject;
import com.midaza.rt.util.context.Context;
import com.midaza.rt.util.context.ContextException;
import com.midaza.rt.util.message.Message;
import com.midaza.rt.util.message.MessageSink;
import com.midaza.rt.util.message.MessageWaiter;
import com.midaza.rt.util.message.NoDeliveryException;
import com.midaza.rt.util.message.SingleThreadedMessenger;
import com.midaza.rt.util.scope.Scope;
import com.midaza.rt.util.scope.ScopeFactory;

import java.io.IOException;

/**
 * Scheduler that sends every request over a binary connection to a remote scheduler and answers
 * revocation requests the server sends back.
 */
class PCCSClient implements PCCSConstants, Scheduler {
	public static final Scope DEFAULT_SCOPE = ScopeFactory.get().createScope(
			"default");

	private Connection connection;

	private int scopeID;

	private final Scope scope;

	private MessageSink outgoing;

	private ResponseDispatcher forResponses = new ResponseDispatcher();

	private long timeOut;

	private MapOfIntToObject id2txn = new MapOfIntToObject();

	private boolean useRevocation_ = false;

	/**
	 * Create new scheduler client that draws its configuration settings from
	 * the configuration settings of the provided context. The client always
	 * uses the default scope.
	 * 
	 * @param scope
	 *            ignored; the default scope is used
	 * @param context
	 *            context, from which connection settings are read
	 * @param prefixes
	 *            prefixes used to look up the time-out setting
	 * @throws CCSException
	 *             if an error occurs while trying to establish connection, a
	 *             CCS exception will be thrown either directly or indirectly to
	 *             indicate the cause.
	 */
	public PCCSClient(Scope scope, Context context, String[] prefixes) throws CCSException {
		// The scope argument is ignored.
		this.scope = DEFAULT_SCOPE;
		try {
			// Looked up under the given prefixes, -1 when unset, and passed to every
			// MessageWaiter.
			timeOut = context.getInteger(prefixes, "timeOut", -1);

			connection = Connection.connect(context);
			initForClientRequests();
		} catch (ContextException e) {
			throw new CCSException(
					"could not find out scope configuration", e);
		} catch (IOException e) {
			throw new CCSException("failure while connecting to server",
					e);
		}
	}

	public TransactionContext createTransactionContext(TransactionContext parent) {
		return new ClientTransactionContext(this, parent);
	}

	/**
	 * Lets server requests find the context by its transaction id.
	 */
	void register(ClientTransactionContext context) {
		id2txn.put(context.getID(), context);
	}

	void unregister(ClientTransactionContext context) {
		id2txn.remove(context.getID());
	}

	/**
	 * Checks wether the response to <code>rsp</code> holds an exception signal
	 * or not.
	 * 
	 * @param rsp
	 *            response package
	 * @throws CCSException
	 *             if response holds exception signal
	 */
	private void checkForException(Job rsp) throws CCSException {
		if (rsp.getCommandID() == -1) {
			BinaryInputStream in = rsp.getInputStream();
			throw new CCSException(in.readString());
		}
	}

	/**
	 * Sends request <code>job</code> and waits for the response
	 * 
	 * @param job
	 *            job to be send
	 * @return response
	 * @throws CCSException
	 *             on communication failure while waiting for response
	 */
	private Job invokeRequestAndGetResponse(Job job) throws CCSException {
		// The waiter is registered before the job is pushed, so a response that arrives
		// immediately still finds it.
		MessageWaiter waiter = null;
		try {
			waiter = new MessageWaiter(timeOut);
			forResponses.register(job.getJobID(), waiter);
			outgoing.push(job);
			Job rsp = (Job) waiter.pull();
			return rsp;
		} catch (NoDeliveryException e) {
			throw new CCSException("communication failure ("
					+ BindingSupport.getBindingSupport().getMessage(e) + ")");
		} catch (Exception e) {
			throw new CCSException("communication failure ("
					+ BindingSupport.getBindingSupport().getMessage(e) + ")");
		} finally {
			if (waiter != null) {
				forResponses.unregister(job.getJobID(), waiter);
			}
		}
	}

	/**
	 * Request layout: scope id, parent id (0 without parent), transaction id, operation byte with
	 * bit 0x10 set when revocation is used, then the object id as a long (0 when oid is null). A
	 * non-null oid must be a Number.
	 */
	public SchedulerResult submitOperation(TransactionContext tid,
			Object oid, ConcurrentOperation op) throws CCSException {
		Job job = connection.createJob(11, 0);
		BinaryOutputStream out = job.getOutputStream();
		writeHeader(out, tid)
				.writeByte(useRevocation() ? (byte)(op.toByte() | 0x10) : op.toByte());
				
		out.writeLong(oid == null ? 0 : ((Number)oid).longValue());
		out.flush();
		// Marked inactive before sending, so revocation requests arriving while waiting see the
		// transaction as completed.
		if (op.isTerminating()) {
			tid.setInactive();
		}
		job = invokeRequestAndGetResponse(job);
		// A response with command id -1 carries an error text and becomes a CCSException.
		checkForException(job);
		BinaryInputStream in = job.getInputStream();
		SchedulerResult res = SchedulerResult.make(in.readByte());
		in.close();
		return res;
	}

	/**
	 * Writes scope id, parent id (0 without parent) and transaction id.
	 */
	private BinaryOutputStream writeHeader(BinaryOutputStream out, TransactionContext tid) {
		GenericTransactionContext tcx = (GenericTransactionContext) tid;
		GenericTransactionContext ptc = (GenericTransactionContext)tcx.getParent();
		return out.writeInt(scopeID).writeInt(
				ptc != null ? ptc.getID() : 0)
				.writeInt(tcx.getID());
	}

	/**
	 * Sends the whole batch in one request. The header holds scope, parent and transaction id and
	 * the number of operations, followed by an operation byte and a long per entry; oids must be
	 * Longs. Terminating operations are allowed here, and any of them makes the context inactive
	 * before sending.
	 */
	public SchedulerResult submitWork(TransactionContext tid, Object[] oid,
			ConcurrentOperation[] ops) throws CCSException {
		int i, n = oid.length;
		boolean terminating = false;
		Job job = connection.createJob(11, 1);
		BinaryOutputStream out = job.getOutputStream();
		writeHeader(out, tid).writeInt(n);
		for (i = 0; i < n; i++) {
			ConcurrentOperation op = ops[i];
			out.writeByte(useRevocation() ? (byte)(op.toByte() | 0x10) : op.toByte());
			out.writeLong(((Long) oid[i]).longValue());
			terminating |= op.isTerminating();
		}
		out.flush();
		if (terminating) {
			tid.setInactive();
		}
		job = invokeRequestAndGetResponse(job);
		checkForException(job);
		BinaryInputStream in = job.getInputStream();
		SchedulerResult res = SchedulerResult.make(in.readByte());
		in.close();
		return res;
	}

	/**
	 * Same layout as submitWork, but the context is always marked inactive before sending,
	 * whatever the result.
	 */
	public SchedulerResult submitTransaction(TransactionContext tid,
			Object[] oid, ConcurrentOperation[] ops) throws CCSException {
		int i, n = oid.length;
		Job job = connection.createJob(11, 2);
		BinaryOutputStream out = job.getOutputStream();
		writeHeader(out, tid).writeInt(n);
		for (i = 0; i < n; i++) {
			ConcurrentOperation op = ops[i];
			out.writeByte(useRevocation() ? (byte)(op.toByte() | 0x10) : op.toByte());
			out.writeLong(((Long) oid[i]).longValue());
		}
		out.flush();
		tid.setInactive();
		job = invokeRequestAndGetResponse(job);
		checkForException(job);
		BinaryInputStream in = job.getInputStream();
		SchedulerResult res = SchedulerResult.make(in.readByte());
		in.close();
		return res;
	}

	/**
	 * Test wether the returned lock objects <code>ol</code> must be unlocked
	 * using a explicite <code>unlock</code> call to the scheduler or not.
	 * 
	 * @return <code>true</code> if explicit unlock is necessary
	 */
	public boolean requiresExplicitUnlock() {
		return false;
	}

	/**
	 * ResponseSwitch passes replies to waiters registered in forResponses and every other incoming
	 * job to handleForClientRequest.
	 */
	private void initForClientRequests() {
		MessageSink incoming = new MessageSink() {
			public void push(Message job) throws NoDeliveryException {
				PCCSClient.this.handleForClientRequest((Job)job);
			}
		};
		new SingleThreadedMessenger(connection, new ResponseSwitch(incoming,
				forResponses));
		outgoing = connection;
	}

	/**
	 * Answers a server request laid out like submitOperation. The reply is EXECUTE when the
	 * transaction is no longer registered or tryUnlock succeeds, otherwise REJECT. On a
	 * CCSException or RuntimeException no reply is sent. The request package is freed before the
	 * reply is created.
	 */
	private void handleForClientRequest(Job job) throws NoDeliveryException {
		SchedulerResult res = SchedulerResult.REJECT;
		try {
			BinaryInputStream in = job.getInputStream();
			in.readInt(); // scopeID;
			in.readInt(); // transactionId of parent transaction;
			int txnId = in.readInt(); // transactionId as seen by the server
			byte rawOperation = in.readByte();
			// The low four bits select the operation handed to tryUnlock.
			if ((rawOperation & 0x2f) != 0) { // revocation request
				Long oid = new Long(in.readLong());
				ClientTransactionContext ctx = (ClientTransactionContext) id2txn.get(txnId);
				if (ctx == null) {// transaction has been completed meanwhile
					res = SchedulerResult.EXECUTE;
				}
				else if (ctx.tryUnlock(oid, ConcurrentOperation.make((byte)(rawOperation & 0xf)))) {// revocation is sucessfull
					res = SchedulerResult.EXECUTE;
				}
			}
		} catch (CCSException e) {
			e.printStackTrace();
			return;
		} catch (RuntimeException e) {
			e.printStackTrace();
			return;
		} finally {
			job.getPackage().free();
		}
		job = job.createResponse();
		BinaryOutputStream out = job.getOutputStream();
		out.writeByte(res.toByte());
		out.flush();
		outgoing.push(job);
	}

	public void close() throws CCSException {
		if (connection != null) {
			connection.close();
		}
	}

	public boolean useRevocation() {
		return useRevocation_;
	}

	public void useRevocation(boolean val) {
		this.useRevocation_ = val;
	}
}

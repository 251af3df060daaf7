package components.snmp;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.ScopedPDU;
import org.snmp4j.Snmp;
import org.snmp4j.Target;
import org.snmp4j.event.ResponseEvent;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

/**
 * An SNMP session with one device: GET, GETNEXT, walk and SET on its target. Failures end in a {@link SnmpException}
 * that is also kept in {@link SnmpApiExceptions} for the device address.
 */
public class SnmpRequest
{
	private final Snmp snmp;
	private final Target<Address> target;
	private final Target<Address> writeTarget;
	private final OctetString contextName;
	public final String address;

	/**
	 * @param writeCommunity v1/v2c community for SET requests, or null to use the one of target
	 * @param contextName v3 context of the requests, or null
	 */
	public SnmpRequest(Snmp snmp, Target<Address> target, String address, OctetString writeCommunity, OctetString contextName)
	{
		this.snmp = snmp;
		this.target = target;
		this.address = address;
		this.contextName = contextName;
		// Only v1/v2c targets carry a community; for v3 the write community is ignored and SET
		// uses target.
		if (writeCommunity != null && target instanceof CommunityTarget)
		{
			// A copy, so the read target keeps its community.
			this.writeTarget = target.duplicate();
			((CommunityTarget<Address>) this.writeTarget).setCommunity(writeCommunity);
		}
		else
			this.writeTarget = target;
	}

	/** sets the time in ms to wait for each answer */
	public void setTimeout(long timeout)
	{
		// Both targets are the same object when there is no separate write community.
		this.target.setTimeout(timeout);
		this.writeTarget.setTimeout(timeout);
	}

	/** @return the value of oid, or null when the device does not have it */
	public Variable get(String oid) throws SnmpException
	{
		VariableBinding vb = send(PDU.GET, new VariableBinding(SnmpPDU.toOid(oid)));
		// The v2c/v3 exception values (no such object or instance, end of MIB view) give null,
		// just like v1's noSuchName.
		return vb == null || vb.getVariable().isException() ? null : vb.getVariable();
	}

	/** @return the binding following oid, or null at the end of the MIB */
	public VariableBinding getNext(OID oid) throws SnmpException
	{
		VariableBinding vb = send(PDU.GETNEXT, new VariableBinding(oid));
		return vb == null || vb.getVariable().isException() ? null : vb;
	}

	/** @return all bindings of the subtree under root, in walk order */
	public List<VariableBinding> walk(OID root) throws SnmpException
	{
		return walk(root, root);
	}

	/** @return the bindings after start as long as they stay in the subtree root */
	public List<VariableBinding> walk(OID start, OID root) throws SnmpException
	{
		List<VariableBinding> result = new ArrayList<>();
		OID current = start;
		VariableBinding vb;
		// Stops at the end of the MIB, on leaving the root subtree, or when the device answers
		// with an OID not greater than the current one, which would otherwise loop forever.
		while ((vb = getNext(current)) != null && vb.getOid().startsWith(root) && vb.getOid().compareTo(current) > 0)
		{
			result.add(vb);
			current = vb.getOid();
		}
		return result;
	}

	/** writes value to oid */
	public void set(String oid, Variable value) throws SnmpException
	{
		send(PDU.SET, new VariableBinding(SnmpPDU.toOid(oid), value));
	}

	private VariableBinding send(int type, VariableBinding vb) throws SnmpException
	{
		PDU pdu = new PDU();
		// v3 requests need a scoped PDU, which carries the context.
		if (this.target.getVersion() == SnmpConstants.version3)
		{
			pdu = new ScopedPDU();
			if (this.contextName != null)
				((ScopedPDU) pdu).setContextName(this.contextName);
		}
		pdu.setType(type);
		pdu.add(vb);
		SnmpException failure;
		try
		{
			// SET uses the write target so that it gets the write community.
			ResponseEvent<Address> event = this.snmp.send(pdu, type == PDU.SET ? this.writeTarget : this.target);
			PDU response = event.getResponse();
			if (response == null)
				failure = new SnmpException("No SNMP response from " + this.address + " (timeout)", false);
			else if (response.getErrorStatus() == PDU.noSuchName && type != PDU.SET)
				return null;	// v1: no such object / end of MIB
			else if (response.getErrorStatus() != PDU.noError)
				failure = new SnmpException("SNMP error from " + this.address + ": " + response.getErrorStatusText(), true);
			else
				return response.size() > 0 ? response.get(0) : null;
		}
		catch (IOException ex)
		{
			failure = new SnmpException("SNMP request to " + this.address + " failed: " + ex.getMessage(), false);
		}
		// Every failure is recorded for the address before it is thrown.
		SnmpApiExceptions.push(this.address, failure);
		throw failure;
	}

	/** closes the session and its socket */
	public void closeSession()
	{
		try
		{
			this.snmp.close();
		}
		catch (IOException ex)
		{
			// socket already closed
		}
	}
}

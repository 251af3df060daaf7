package components.core.snmp;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.snmp4j.smi.Counter64;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UnsignedInteger32;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;

import components.core.configuration.SnmpSetting;
import components.core.device.NetworkDevice;
import components.core.device.definition.DeviceCapabilities;
import components.core.manager.AgentManager;
import components.snmp.SnmpException;
import components.snmp.SnmpPDU;
import components.snmp.SnmpRequest;

/**
 * Walks the MIB of a device (mib-2 plus extra subtrees and single OIDs) and saves the result as a walk file in
 * snmprec format ("oid|type|value", '#' header lines), which snmpsimd can serve again.
 */
public class DeviceWalker
{
	/**
	 * This subtree is always walked first, before the caller's subtrees.
	 */
	private static final OID MIB2 = new OID("1.3.6.1.2.1");

	private final String address;
	private final NetworkDevice device;
	private final String agentId;
	private final String agentVersion;
	private final String agentVendor;
	private DeviceCapabilities capabilities;
	private String definitionId;
	/** the bindings read by {@link #scanMibs} */
	public final List<VariableBinding> bindings = new ArrayList<>();

	public DeviceWalker(String deviceAddress, String agentId, String agentVersion, String agentVendor) throws LoggedUnknownHostException
	{
		try
		{
			// Only checks that the address resolves; the address is stored as given, not the
			// resolved one.
			InetAddress.getByName(deviceAddress);
		}
		catch (UnknownHostException ex)
		{
			throw new LoggedUnknownHostException(deviceAddress);
		}
		this.address = deviceAddress;
		// Without a device, scanMibs uses the agent's first SNMP setting and saveWalk names the
		// file after the address alone.
		this.device = null;
		this.agentId = agentId;
		this.agentVersion = agentVersion;
		this.agentVendor = agentVendor;
	}

	public DeviceWalker(NetworkDevice device, String agentId, String agentVersion, String agentVendor)
	{
		this.address = device.ipAddress;
		this.device = device;
		this.agentId = agentId;
		this.agentVersion = agentVersion;
		this.agentVendor = agentVendor;
	}

	/** the communication capabilities of the session (its SNMP version replaces the one of the device setting) */
	public void setCapabilities(DeviceCapabilities capabilities)
	{
		this.capabilities = capabilities;
	}

	/**
	 * Walks mib-2, then each subtree of pdus (from its OID within its root OID), then reads each single OID of extraPdus.
	 *
	 * @param defaultDefinitionId model definition the walk is made for, or null
	 * @return true if the device answered anything
	 */
	public boolean scanMibs(String defaultDefinitionId, List<SnmpPDU> pdus, List<SnmpPDU> extraPdus) throws IOException
	{
		this.definitionId = defaultDefinitionId;
		// Cleared so that repeated walks do not pile up bindings.
		this.bindings.clear();
		SnmpSetting setting;
		if (this.device != null)
			setting = this.device.getSnmpSetting();
		else
		{
			// the first of the agent's SNMP settings is the system default (as NetworkDevice.getSnmpSetting takes it)
			List<SnmpSetting> settings = AgentManager.getInstance().getConfigHandler(this.agentId).getSnmpConfig().snmpSettings;
			// An agent without SNMP settings passes a null setting to the request.
			setting = settings.isEmpty() ? null : settings.get(0);
		}
		if (this.capabilities != null)
		{
			// The version is set on the clone, so the stored setting object itself is not assigned
			// to.
			setting = setting == null ? new SnmpSetting() : setting.clone();
			setting.snmpVersion = this.capabilities.snmpVersion;
		}
		SnmpRequest request = SnmpCore.getInstance().getNewRequest(this.address, setting);
		try
		{
			this.bindings.addAll(request.walk(MIB2));
			if (pdus != null)
				for (SnmpPDU pdu : pdus)
					this.bindings.addAll(request.walk(pdu.oid, pdu.rootOid));
			if (extraPdus != null)
				for (SnmpPDU pdu : extraPdus)
				{
					Variable value = request.get(pdu.oid.toDottedString());
					// OIDs that return no value are left out.
					if (value != null)
						this.bindings.add(new VariableBinding(pdu.oid, value));
				}
		}
		catch (SnmpException ex)
		{
			// An SNMP error stops the remaining reads. Bindings read before it are kept and still
			// count as an answer.
			SnmpCore.log().warning("MIB walk of " + this.address + " stopped: " + ex.getMessage());
		}
		finally
		{
			// The session is closed in every case, including after an error.
			request.closeSession();
		}
		return !this.bindings.isEmpty();
	}

	/**
	 * Writes the walk to a file in the mib walk directory of the agent (the sync sends it to the server).
	 *
	 * @return the path of the file
	 */
	public String saveWalk() throws IOException
	{
		return saveWalk(AgentManager.getInstance().getConfigHandler(this.agentId).getSystemConfig().getMibWalkPath());
	}

	/**
	 * Writes the walk to a file in the directory.
	 *
	 * @return the path of the file
	 */
	public String saveWalk(String directory) throws IOException
	{
		String name = this.device == null || this.device.manufacturer == null ? this.address : this.device.manufacturer + "_" + this.device.model + "_" + this.address;
		File file = new File(directory, "walk_" + name.replaceAll("[^A-Za-z0-9.-]", "_") + "_"
				+ new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()) + ".snmprec");
		// Try-with-resources closes the file even when writing fails.
		try (PrintWriter out = new PrintWriter(file, StandardCharsets.UTF_8))
		{
			out.println("# MIB walk of " + this.address + " by agent " + this.agentId + " " + this.agentVendor + " " + this.agentVersion);
			out.println("# definition: " + this.definitionId + ", capabilities: " + this.capabilities);
			for (VariableBinding vb : this.bindings)
			{
				Variable v = vb.getVariable();
				// Values that are not printable, or that contain a control character such as a
				// newline, are written as hex so that each record stays on one line.
				boolean hex = v instanceof OctetString && (!((OctetString) v).isPrintable() || v.toString().chars().anyMatch(c -> c < 0x20 || c == 0x7f));
				// Hex is written without colons. Integer and counter types are written as plain
				// decimal numbers.
				String value = hex ? ((OctetString) v).toHexString().replace(":", "") : v instanceof UnsignedInteger32 || v instanceof Integer32 || v instanceof Counter64
						? String.valueOf(v.toLong()) : v.toString();
				// The record is oid|syntax|value, with 'x' after the syntax for hex:
				// "1.3.6.1.2.1.1.1.0|4|text" or "...|4x|0a0d".
				out.println(vb.getOid().toDottedString() + "|" + v.getSyntax() + (hex ? "x|" : "|") + value);
			}
		}
		return file.getAbsolutePath();
	}
}

/*
 * Collects parameter commands as parallel vectors of command id, command type and float value, and
 * packs them into one payload with SbxBluetoothManager.setMalcolmParam. Callers clear the buffer,
 * queue commands, then build. Each simple queue method appends one triple, with booleans stored as
 * 1.0 or 0.0; most use id 150 and a few use 149. An error flag set by bad band input makes the
 * build return an empty array until clearCommands resets it. All state is static, so every caller
 * shares one buffer.
 */
package com.fennolor.apps.sbxconsole;

import java.util.Vector;

public class ParamCommandBuffer
{
	/**
	 * Entry i of each vector belongs to the same command, and the builder copies them position by
	 * position.
	 */
	private static Vector<Integer> commandIds;
	private static Vector<Integer> commandTypes;
	private static Vector<Float> commandValues;
	private static boolean error;
	/**
	 * Passed to setMalcolmParam on every build and read back by getFirstResult and
	 * getSecondResult. Both slots read 0 until something writes them.
	 */
	private static int[] results;
	
	static
	{
		commandIds = new Vector();
		commandTypes = new Vector();
		commandValues = new Vector();
		error = false;
		results = new int[2];
	}
	
	/**
	 * Also resets error, so a buffer rejected by buildMalcolmParams is usable again only after
	 * this call.
	 */
	public static void clearCommands()
	{
		commandIds.clear();
		commandTypes.clear();
		commandValues.clear();
		error = false;
	}
	
	public static void queueFloatType1(final float value)
	{
		commandIds.add(150);
		commandTypes.add(1);
		commandValues.add(value);
	}
	
	public static void queueBoolType0(final boolean b)
	{
		commandIds.add(150);
		commandTypes.add(0);
		// true is sent as 1.0 and false as 0.0.
		commandValues.add(b ? 1.0f : 0.0f);
	}
	
	// Band indices 0..9 map to command types 11..20; any other index marks the buffer as invalid.
	public static void queueBandGains(final int[] bandIds, final float[] bandGainsDb)
	{
		// A length mismatch sets error and queues nothing, which makes the next build return an
		// empty array.
		if (bandIds.length != bandGainsDb.length)
		{
			ParamCommandBuffer.error = true;
		}
		else
		{
			for (int i = 0; i < bandIds.length; ++i)
			{
				// Example: bandIds {0, 9} with gains {-3.0, 2.5} queue type 11 with -3.0 and type
				// 20 with 2.5, both under id 150.
				ParamCommandBuffer.commandIds.add(150);
				switch (bandIds[i])
				{
				case 0:
				{
					ParamCommandBuffer.commandTypes.add(11);
					break;
				}
				case 1:
				{
					ParamCommandBuffer.commandTypes.add(12);
					break;
				}
				case 2:
				{
					ParamCommandBuffer.commandTypes.add(13);
					break;
				}
				case 3:
				{
					ParamCommandBuffer.commandTypes.add(14);
					break;
				}
				case 4:
				{
					ParamCommandBuffer.commandTypes.add(15);
					break;
				}
				case 5:
				{
					ParamCommandBuffer.commandTypes.add(16);
					break;
				}
				case 6:
				{
					ParamCommandBuffer.commandTypes.add(17);
					break;
				}
				case 7:
				{
					ParamCommandBuffer.commandTypes.add(18);
					break;
				}
				case 8:
				{
					ParamCommandBuffer.commandTypes.add(19);
					break;
				}
				case 9:
				{
					ParamCommandBuffer.commandTypes.add(20);
					break;
				}
				// The first out-of-range index stops the loop. Bands queued before it remain, but
				// the error flag keeps the buffer from being built.
				default:
				{
					ParamCommandBuffer.error = true;
					return;
				}
				}
				ParamCommandBuffer.commandValues.add(bandGainsDb[i]);
			}
		}
	}
	
	public static void queueFloatType3(final float value)
	{
		commandIds.add(150);
		commandTypes.add(3);
		commandValues.add(value);
	}
	
	public static void queueBoolType2(final boolean b)
	{
		commandIds.add(150);
		commandTypes.add(2);
		commandValues.add(b ? 1.0f : 0.0f);
	}
	
	// Returns an empty payload if an invalid command was queued.
	public static byte[] buildMalcolmParams()
	{
		byte[] malcolmParams;
		// The error check comes first, so even commands queued before the failure are withheld.
		if (ParamCommandBuffer.error)
		{
			malcolmParams = new byte[0];
		}
		else
		{
			// The boxed vectors are copied into primitive arrays of equal length for
			// setMalcolmParam.
			final int[] commandIds = new int[ParamCommandBuffer.commandIds.size()];
			for (int i = 0; i < commandIds.length; ++i)
			{
				commandIds[i] = ParamCommandBuffer.commandIds.get(i);
			}
			final int[] commandTypes = new int[ParamCommandBuffer.commandTypes.size()];
			for (int j = 0; j < commandTypes.length; ++j)
			{
				commandTypes[j] = ParamCommandBuffer.commandTypes.get(j);
			}
			final float[] commandValues = new float[ParamCommandBuffer.commandValues.size()];
			for (int k = 0; k < commandValues.length; ++k)
			{
				commandValues[k] = ParamCommandBuffer.commandValues.get(k);
			}
			malcolmParams = SbxBluetoothManager.setMalcolmParam(commandIds, commandTypes, commandValues, SbxBluetoothManager.maxPayloadSize, ParamCommandBuffer.results);
		}
		return malcolmParams;
	}
	
	public static int getFirstResult()
	{
		return ParamCommandBuffer.results[0];
	}
	
	public static void queueFloatType5(final float value)
	{
		commandIds.add(150);
		commandTypes.add(5);
		commandValues.add(value);
	}
	
	public static void queueBoolType4(final boolean b)
	{
		commandIds.add(150);
		commandTypes.add(4);
		commandValues.add(b ? 1.0f : 0.0f);
	}
	
	public static int getSecondResult()
	{
		return ParamCommandBuffer.results[1];
	}
	
	public static void queueFloatType6(final float value)
	{
		commandIds.add(150);
		commandTypes.add(6);
		commandValues.add(value);
	}
	
	public static void queueBoolType7(final boolean b)
	{
		commandIds.add(150);
		commandTypes.add(7);
		commandValues.add(b ? 1.0f : 0.0f);
	}
	
	public static void queueFloatType8(final float value)
	{
		commandIds.add(150);
		commandTypes.add(8);
		commandValues.add(value);
	}
	
	public static void queueBoolType24(final boolean b)
	{
		commandIds.add(150);
		commandTypes.add(24);
		commandValues.add(b ? 1.0f : 0.0f);
	}
	
	public static void queueFloatType25(final float value)
	{
		commandIds.add(150);
		commandTypes.add(25);
		commandValues.add(value);
	}
	
	public static void queueBoolType9(final boolean b)
	{
		commandIds.add(150);
		commandTypes.add(9);
		commandValues.add(b ? 1.0f : 0.0f);
	}
	
	public static void queueFloatType23(final float value)
	{
		commandIds.add(150);
		commandTypes.add(23);
		commandValues.add(value);
	}
	
	public static void queueBoolType44(final boolean b)
	{
		// Uses command id 149 rather than 150.
		commandIds.add(149);
		commandTypes.add(44);
		commandValues.add(b ? 1.0f : 0.0f);
	}
	
	public static void queueFloatType10(final float value)
	{
		commandIds.add(150);
		commandTypes.add(10);
		commandValues.add(value);
	}
	
	public static void queueBoolType6(final boolean b)
	{
		commandIds.add(149);
		commandTypes.add(6);
		commandValues.add(b ? 1.0f : 0.0f);
	}
	
	public static void queueFloatType114(final float value)
	{
		commandIds.add(150);
		commandTypes.add(114);
		commandValues.add(value);
	}
	
	public static void queueBoolType10(final boolean b)
	{
		commandIds.add(149);
		commandTypes.add(10);
		commandValues.add(b ? 1.0f : 0.0f);
	}
	
	public static void queueFloatType112(final float value)
	{
		commandIds.add(150);
		commandTypes.add(112);
		commandValues.add(value);
	}
	
	public static void queueFloatType113(final float value)
	{
		commandIds.add(150);
		commandTypes.add(113);
		commandValues.add(value);
	}
	
	public static void queueFloatType45(final float value)
	{
		commandIds.add(149);
		commandTypes.add(45);
		commandValues.add(value);
	}
	
	/**
	 * Same type 8 as queueFloatType8 but under id 149, so the two queue different commands.
	 */
	public static void queueFloatType8Alt(final float value)
	{
		commandIds.add(149);
		commandTypes.add(8);
		commandValues.add(value);
	}
}

/*
 * Cycles through the directions in declaration order, wrapping from FWD back to RTL.
 */
package evo.util;

/** 
 * Direction of time or motion.
 */
public enum FlowDirection
{
	RTL, LTR, FWD;
	
	private static final FlowDirection[] vals = values();
	
	public FlowDirection next()
    {
        return vals[(this.ordinal()+1) % vals.length];
    }
}

package pt.aldalor.Blue2015.serviceListeners;

// When the Server Communications Service (SCS) has the answer, or knows the reason for not getting one, it may invoke a method on one of the following interfaces, previously registered with the SCS.

/**
 * This class only exists to provide an "interface's like" class to all the other listeners. 
 */

public abstract class Listener {
}

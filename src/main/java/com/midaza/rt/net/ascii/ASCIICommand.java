package com.midaza.rt.net.ascii;

/**
 *  Interface to be implemented to support commands for ASCII servers.
 */
public interface ASCIICommand {
  /**
   *  This method is called to proceed a command. Its contract is to prepare
   *  the execution and to start the actual logic (e.g. by dispatching the
   *  command to specialized modules). 
   * 
   * @param _args    String containing all arguments (actually everything 
   *                 after the command), might be of zero length. 
   * @return         String containing the response to be send to the client 
   *                 or null indicating that no reponse should be send 
   *                 (e.g. if such an response is passed back from a module).
   */
  String handle(String _args);
}

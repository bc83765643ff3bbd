package de.telbelix.client.photon;

interface ServerConnection {
  //Start up the connection
  public boolean start();

  //Stop connection
  public void stop();

  //send data via connection
  public void sendData(byte[] data, int length);

  public boolean isRunning();
}

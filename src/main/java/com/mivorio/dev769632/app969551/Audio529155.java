package com.mivorio.dev769632.app969551;

/**
 * Audio529157 under another name. Its $16-$19 callbacks reach the screen through this class.
 */
public class Audio529155 extends Audio529157 {
}

package com.dorsavex.MyCams.application;

/**
 * Plays a camera's audio stream; the managers run it on a thread of its own.
 */
public abstract class AbstractAudioStream implements Runnable {
}

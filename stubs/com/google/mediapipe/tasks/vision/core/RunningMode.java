// Stand-in for MediaPipe tasks-vision's RunningMode: a task accepts only the calls of its mode.
package com.google.mediapipe.tasks.vision.core;

public enum RunningMode {
    IMAGE,
    VIDEO
}

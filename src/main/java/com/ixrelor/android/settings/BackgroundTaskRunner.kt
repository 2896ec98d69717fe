package com.ixrelor.android.settings

typealias BackgroundTaskRunner = app.dranorel.BackgroundTaskRunner

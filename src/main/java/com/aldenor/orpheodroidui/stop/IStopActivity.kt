package com.aldenor.orpheodroidui.stop

interface IStopActivity

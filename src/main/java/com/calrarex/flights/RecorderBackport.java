package com.calrarex.flights;

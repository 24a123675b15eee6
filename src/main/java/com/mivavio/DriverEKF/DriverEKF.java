/*
 * Estimates roll, pitch and yaw with a 7-state extended Kalman filter; the state is an attitude
 * quaternion, scalar first, followed by three gyro bias terms. initializeEKF must run first: it
 * averages a block of rows to seed the attitude, the bias and the expected gravity magnitude.
 * After that, mainEKF takes one row per call, in the layout timestamp, accelerometer xyz, gyro
 * xyz, magnetometer xyz. Each call propagates the state with the gyro, corrects it with the
 * accelerometer only when the reading is near gravity, always corrects it with the magnetometer,
 * and returns angles in degrees. All estimates live in instance fields and carry over between
 * calls.
 */
package com.mivavio.DriverEKF;

import la.matrix.DenseMatrix;
import la.matrix.Matrix;
import la.vector.DenseVector;
import la.vector.Vector;

import ml.utils.Matlab;

/**
 * Extended Kalman filter estimating orientation (roll, pitch, yaw) from
 * accelerometer, gyroscope and magnetometer readings.
 */
public class DriverEKF {
    // constants and user defined params
	private static final double pi=3.14159265358979323846;
    /**
     * Both angles are in radians; initializeEKF turns them into the reference field vector bx, by,
     * bz.
     */
    private double declination = 0.0, inclination = -1.0821041653648087;

    // initialized variables

    // attitude quaternion
    private double[] e;

	/**
	 * g_norm is the magnitude of the mean accelerometer reading from initializeEKF; it scales the
	 * predicted gravity and sets the gate for accelerometer updates.
	 */
	private double g_norm, mx, my, mz, gx, gy, gz, w_x, w_y, w_z, b_x, b_y, b_z;
    // init_size is the size of initial readings
	private double dt, prev_time, roll, pitch, yaw, init_size = 20;
	/**
	 * Stays false until the first mainEKF call, which then uses dt = 0 so that no propagation
	 * happens without a previous timestamp.
	 */
	private boolean ekfRunning = false;
    private double magNorm, bx, by, bz, acc_noise = 0.1, mag_noise = 0.01;
	/**
	 * The measurement deviations are derived from the noise values: 5*0.1 = 0.5 and 3*0.01 = 0.03;
	 * squared, they give the R_a and R_m diagonals 0.25 and 0.0009.
	 */
	private double acc_meas = 5*acc_noise, mag_meas = 3*mag_noise;
    private double quat_uncertainty = 0.1, gyro_bias = 0.01, quat_process_noise = 0.001,
    gyro_process_noise = 0.001;

    private Vector x_hat;
    /**
     * The initial covariance diagonal is 0.01 for the four quaternion entries and 0.0001 for the
     * three bias entries, in the same order as x_hat.
     */
    private Matrix P =  Matlab.diag(new double[]{Math.pow(quat_uncertainty,2), 
    		Math.pow(quat_uncertainty,2), Math.pow(quat_uncertainty,2),
    		Math.pow(quat_uncertainty,2), Math.pow(gyro_bias,2),
    		Math.pow(gyro_bias,2), Math.pow(gyro_bias,2)});
    /**
     * The process noise is 1e-6 on every diagonal entry.
     */
    private Matrix Q = Matlab.diag(new double[]{Math.pow(quat_process_noise,2), 
    		Math.pow(quat_process_noise,2), Math.pow(quat_process_noise,2),
    		Math.pow(quat_process_noise,2), Math.pow(gyro_process_noise,2),
    		Math.pow(gyro_process_noise,2), Math.pow(gyro_process_noise,2)});
    private Matrix R_a = Matlab.diag(new double[]{Math.pow(acc_meas,2), 
    		Math.pow(acc_meas,2), Math.pow(acc_meas,2)});
    private Matrix R_m = Matlab.diag(new double[]{Math.pow(mag_meas,2),
    		Math.pow(mag_meas,2), Math.pow(mag_meas,2)});
    /**
     * The matrix is 7x3 with zero bottom rows, so the state derivative leaves the bias entries
     * unchanged.
     */
    private Matrix C_bodyrate2qdot;
	private Vector x_dot = new DenseVector();
    /**
     * Scratch vector holding the quaternion part of x_hat so that its norm can be taken.
     */
    private Vector subx_hat = new DenseVector(new double[]{0,0,0,0});

    /**
     * Measurement vector, refilled before each correction step.
     */
    private Vector z = new DenseVector(new double[]{0,0,0});
    private Matrix F;
    private Matrix PHI_k;

    private Vector z_hat;
    private Matrix H, K;
    private double radToDeg = 180 / Math.PI;
    
    // expect data with timestamp at first column
    public double[] initializeEKF(double [][] data){

        // Every mean below divides by the row count; data needs at least one row, because the
        // return reads the last row.
        init_size = data.length;
        Matrix mData = new DenseMatrix(data);
        // Reference field unit vector; with declination 0, by is 0 and the field lies in the x-z
        // plane.
        bx = Math.cos(declination)*Math.cos(inclination);
        by = Math.sin(declination)*Math.cos(inclination);
        bz = -Math.sin(inclination);

       // sum(allowable_deviation_outliers(:,2))/init_size
        gx = Matlab.sumAll(mData.getColumns(1))/  init_size;
        gy = Matlab.sumAll(mData.getColumns(2))/  init_size;
        gz = Matlab.sumAll(mData.getColumns(3))/  init_size;
        g_norm = Matlab.norm(new double[]{gx,gy,gz});
        
        // The mean gyro rate over the initial block becomes the initial bias estimate.
        b_x = 0;b_y = 0;b_z = 0;
        b_x = Matlab.sumAll(mData.getColumns(4))/  init_size;
        b_y = Matlab.sumAll(mData.getColumns(5))/  init_size;
        b_z = Matlab.sumAll(mData.getColumns(6))/  init_size;
        mx = Matlab.sumAll(mData.getColumns(7))/  init_size;
        my = Matlab.sumAll(mData.getColumns(8))/  init_size;
        mz = Matlab.sumAll(mData.getColumns(9))/  init_size;

        // Tilt comes from the averaged gravity vector; for example, gx = 0, gy = 0, gz = 9.8 gives
        // roll = atan2(0, 9.8) = 0 and pitch = atan(0) = 0.
        roll = Math.atan2(gy,gz);
        pitch = Math.atan(-gx/(gy*Math.sin(roll)+gz*Math.cos(roll)));
        // Heading comes from the magnetometer mean rotated by roll and pitch, then offset by the
        // declination.
        yaw = Math.atan2(mz*Math.sin(roll)-my*Math.cos(roll),
        mx*Math.cos(pitch)+my*Math.sin(pitch)*Math.sin(roll)+mz*Math.sin(pitch)*Math.cos(roll))
        +declination;

        // Converts yaw-pitch-roll to a scalar-first quaternion; all three angles at zero give e =
        // {1, 0, 0, 0}.
        e = new double[]{
            Math.cos(yaw/2)*Math.cos(pitch/2)*Math.cos(roll/2)+Math.sin(yaw/2)*Math.sin(pitch/2)*Math.sin(roll/2),
            Math.cos(yaw/2)*Math.cos(pitch/2)*Math.sin(roll/2)-Math.sin(yaw/2)*Math.sin(pitch/2)*Math.cos(roll/2),
            Math.cos(yaw/2)*Math.sin(pitch/2)*Math.cos(roll/2)+Math.sin(yaw/2)*Math.cos(pitch/2)*Math.sin(roll/2),
            Math.sin(yaw/2)*Math.cos(pitch/2)*Math.cos(roll/2)-Math.cos(yaw/2)*Math.sin(pitch/2)*Math.sin(roll/2)
        };

        // The initial state joins the quaternion with the averaged gyro bias.
        x_hat = new DenseVector(new double[]{e[0], e[1], e[2], e[3], b_x, b_y, b_z});
        // return({data(end,1), roll, pitch, yaw});
        return new double[]{(data[data.length-1][0]),roll*radToDeg,pitch*radToDeg,yaw*radToDeg};
    }

    // expect data with timestamp at first column
    // input: data =  #timestamp, #acc_xyz, #gyro_xyz, #mag_xyz
    // output: {dt, rpy};
    public double[] mainEKF(double[] data){
    	// The first call after initialization has no previous timestamp, so its dt is 0.
    	if(!ekfRunning) {
    		dt = 0;
    		ekfRunning = true;
    	}else{
            // Timestamps are divided by 1000; for example, prev 100 and now 120 give dt = 0.02.
            // When time does not increase, the code treats it as a wrap: prev 2040 and now 10 give
            // (2047 − 2040 + 10)/1000 = 0.017.
            if(data[0]>prev_time){
                dt=((data[0]-prev_time)/1000);
            }else{
                //128*16-1=2047,
                dt=(2047-prev_time+data[0])/1000;
            }
    	}
    	// The gyro rates are columns 4-6; the bias is taken from the current state.
    	w_x =data[4]; w_y = data[5]; w_z = data[6];
    	b_x = x_hat.get(4);
        b_y = x_hat.get(5);
        b_z = x_hat.get(6);
    	// s_dot = 0.5*C_bodyrate2qdot*(w-b)
        C_bodyrate2qdot = new DenseMatrix(new double[][]{
            {-e[1],-e[2],-e[3]},
            {e[0],-e[3],e[2]},
            {e[3],e[0],-e[1]},
            {-e[2],e[1],e[0]},
            {0,0,0},
            {0,0,0},
            {0,0,0}
        });
        // Halved so that x_dot = 0.5·Ω(e)·(w − b), the quaternion rate.
        C_bodyrate2qdot = C_bodyrate2qdot.times(0.5);

        // Only the first four entries can be nonzero, because the bias rows of the matrix are
        // zero.
        x_dot = (C_bodyrate2qdot.operate(new DenseVector(new double[]{w_x-b_x,w_y-b_y,w_z-b_z})));
        //F_k = [zeros(4), -vec2skew([w_x;w_y;w_z]-x_hat(5:7)), -C_bodyrate2qdot;
        //           zeros(3), zeros(3), zeros(3)]; 
         
        F = new DenseMatrix(new double[][]{
            {0,b_x-w_x, b_y-w_y, b_z-w_z, e[1], e[2], e[3]},
            {w_x-b_x,0,w_z-b_z,b_y-w_y,-e[0],e[3],-e[2]},
            {w_y-b_y,b_z-w_z,0,w_x-b_x,-e[3],-e[0],e[1]},
            {w_z-b_z,w_y-b_y,b_x-w_x,0,e[2],-e[1],-e[0]},
            {0,0,0,0,0,0,0},
            {0,0,0,0,0,0,0},
            {0,0,0,0,0,0,0}
        });
        // PHI_k = eye(7)+F_k*0.5*dt;
        PHI_k = F.times(dt*0.5).plus(Matlab.diag(new double[]{1,1,1,1,1,1,1}));

        // x_hat = x_hat + x_dot*dt;
        x_hat = x_hat.plus(x_dot.times(dt));
        // P = PHI_k*P*PHI_k'+Q;
        P = PHI_k.mtimes(P).mtimes(PHI_k.transpose()).plus(Q);

        // Copies the quaternion, so that each division below uses the norm from before any set.
        subx_hat.set(0,x_hat.get(0));
        subx_hat.set(1,x_hat.get(1));
        subx_hat.set(2,x_hat.get(2));
        subx_hat.set(3,x_hat.get(3));

        // Normalize the quaternion part of the state
        x_hat.set(0,x_hat.get(0)/Matlab.norm(subx_hat));
        // subx_hat is not touched by these sets, so all four entries are divided by the same norm.
        x_hat.set(1,x_hat.get(1)/Matlab.norm(subx_hat));
        x_hat.set(2,x_hat.get(2)/Matlab.norm(subx_hat));
        x_hat.set(3,x_hat.get(3)/Matlab.norm(subx_hat));

        // e must track x_hat, because z_hat and H below are built from e.
        e[0] = x_hat.get(0); e[1] = x_hat.get(1); e[2] = x_hat.get(2); e[3] = x_hat.get(3);

        // Accelerometer correction only when the measured magnitude is close to gravity
        if(Math.abs(Matlab.norm(new double[]{data[1],data[2],data[3]})-g_norm)<=0.5){

            //            z_hat = [2.0*(e(2)*e(4)-e(1)*e(3));
            //                     2.0*(e(3)*e(4)+e(1)*e(2));
            //                          (e(1)*e(1)-e(2)*e(2)-e(3)*e(3)+e(4)*e(4))]*g_norm;

            z_hat = new DenseVector(new double[]{
                    2.0*(e[1]*e[3]-e[0]*e[2])*g_norm,
                    2.0*(e[2]*e[3]+e[0]*e[1])*g_norm,
                          (Math.pow(e[0],2)-Math.pow(e[1],2)-Math.pow(e[2],2)+Math.pow(e[3],2))*g_norm
            });

            // H_t = 2*g_norm*[-e(3), e(4), -e(1), e(2), 0,0,0;
            //                  e(2), e(1), e(4), e(3), 0,0,0;
            //                  e(1), -e(2), -e(3), e(4), 0,0,0];
            H = new DenseMatrix(new double[][]{
                    {-2*g_norm*e[2], 2*g_norm*e[3], -2*g_norm*e[0], 2*g_norm*e[1],0,0,0},
                    {2*g_norm*e[1], 2*g_norm*e[0], 2*g_norm*e[3], 2*g_norm*e[2],0,0,0},
                    {2*g_norm*e[0], -2*g_norm*e[1], -2*g_norm*e[2], 2*g_norm*e[3],0,0,0}
            });
            // K = P*H_t'/(H_t*P*H_t'+R_a);
            // mrdivide(A,B), that is A/B, or A*inv(B)
            K = Matlab.mrdivide(P.mtimes(H.transpose()), H.mtimes(P).mtimes(H.transpose()).plus(R_a));

            // This runs only when the gate passes: with g_norm 9.8, a reading of magnitude 10.1
            // passes (difference 0.3) and one of 10.5 is skipped (0.7). z holds the raw
            // accelerometer values, in the same units as z_hat, which is scaled by g_norm.
            z.set(0,data[1]);
            z.set(1, data[2]);
            z.set(2,data[3]);

            // x_hat = x_hat + K*(z-z_hat);
            x_hat = x_hat.plus(K.operate(z.minus(z_hat)));
            // P = (eye(7)-K*H_t)*P;
            P = Matlab.eye(x_hat.getDim()).minus(K.mtimes(H)).mtimes(P);

            // The correction breaks the quaternion's unit length, so it is normalized again the
            // same way.
            subx_hat.set(0,x_hat.get(0));
            subx_hat.set(1,x_hat.get(1));
            subx_hat.set(2,x_hat.get(2));
            subx_hat.set(3,x_hat.get(3));

            x_hat.set(0,x_hat.get(0)/Matlab.norm(subx_hat));
            x_hat.set(1,x_hat.get(1)/Matlab.norm(subx_hat));
            x_hat.set(2,x_hat.get(2)/Matlab.norm(subx_hat));
            x_hat.set(3,x_hat.get(3)/Matlab.norm(subx_hat));

            // Refreshes e so that the magnetometer step uses the accelerometer-corrected attitude.
            e[0]=x_hat.get(0); e[1]=x_hat.get(1); e[2]=x_hat.get(2); e[3]=x_hat.get(3);

        }

        // z_hat = [e(1)*e(1)+e(2)*e(2)-e(3)*e(3)-e(4)*e(4), 2*(e(2)*e(3)+e(1)*e(4)), 2*(e(2)*e(4)-e(1)*e(3));
        //               2*(e(2)*e(3)-e(1)*e(4)), e(1)*e(1)-e(2)*e(2)+e(3)*e(3)-e(4)*e(4), 2*(e(3)*e(4)+e(1)*e(2));
        //               2*(e(2)*e(4)+e(1)*e(3)), 2*(e(3)*e(4)-e(1)*e(2)), e(1)*e(1)-e(2)*e(2)-e(3)*e(3)+e(4)*e(4)]*[bx,by,bz]';
        z_hat = new DenseVector(new double[]{
                (Math.pow(e[0],2)+Math.pow(e[1],2)-Math.pow(e[2],2)-Math.pow(e[3],2))*bx+2*(e[1]*e[2]+e[0]*e[3])*by+2*(e[1]*e[3]-e[0]*e[2])*bz,
                2*(e[1]*e[2]-e[0]*e[3])*bx+(Math.pow(e[0],2)-Math.pow(e[1],2)+Math.pow(e[2],2)-Math.pow(e[3],2))*by+2*(e[2]*e[3]+e[0]*e[1])*bz,
                2*(e[1]*e[3]+e[0]*e[2])*bx+2*(e[2]*e[3]-e[0]*e[1])*by+(Math.pow(e[0],2)-Math.pow(e[1],2)-Math.pow(e[2],2)+Math.pow(e[3],2))*bz
        });



       // H_t = 2*[e(1)*bx+e(4)*by-e(3)*bz,   e(2)*bx+e(3)*by+e(4)*bz,      -e(3)*bx+e(2)*by-e(1)*bz, -e(4)*bx+e(1)*by+e(2)*bz,0,0,0;
       //               -e(4)*bx+e(1)*by+e(2)*bz, e(3)*bx-e(2)*by+e(1)*bz,      e(2)*bx+e(3)*by+e(4)*bz,  -e(1)*bx-e(4)*by+e(3)*bz,0,0,0;
       //               e(3)*bx-e(2)*by+e(1)*bz,  e(4)*bx-e(1)*by-e(2)*bz,      e(1)*bx+e(4)*by-e(3)*bz,  e(2)*bx+e(3)*by+e(4)*bz,0,0,0];
        H = new DenseMatrix(new double[][]{
                {2*(e[0]*bx+e[3]*by-e[2]*bz), 2*(e[1]*bx+e[2]*by+e[3]*bz), 2*(-e[2]*bx+e[1]*by-e[0]*bz), 2*(-e[3]*bx+e[0]*by+e[1]*bz),0,0,0},
                {2*(-e[3]*bx+e[0]*by+e[1]*bz), 2*(e[2]*bx-e[1]*by+e[0]*bz), 2*(e[1]*bx+e[2]*by+e[3]*bz), 2*(-e[0]*bx-e[3]*by+e[2]*bz),0,0,0},
                {2*(e[2]*bx-e[1]*by+e[0]*bz), 2*(e[3]*bx-e[0]*by-e[1]*bz), 2*(e[0]*bx+e[3]*by-e[2]*bz), 2*(e[1]*bx+e[2]*by+e[3]*bz),0,0,0}
        });
        // K = P*H_t'/(H_t*P*H_t'+R_m);

    	K = Matlab.mrdivide(P.mtimes(H.transpose()), H.mtimes(P).mtimes(H.transpose()).plus(R_m));

    	// z = mag(i,:)'/norm(mag(i,:));
    	magNorm = Matlab.norm(new double[]{
    		data[7],data[8],data[9]	
    	});
        // The magnetometer reading is scaled to unit length to match the unit reference vector; a
        // zero reading makes these entries NaN.
        z.set(0,data[7]/magNorm);
        z.set(1,data[8]/magNorm);
        z.set(2,data[9]/magNorm);
    	// x_hat = x_hat + K*(z-z_hat);
		x_hat = x_hat.plus(K.operate(z.minus(z_hat)));
    	// P = (eye(7)-K*H_t)*P;
		P = Matlab.eye(x_hat.getDim()).minus(K.mtimes(H)).mtimes(P);

        // Normalizes the quaternion again after the magnetometer correction.
        subx_hat.set(0,x_hat.get(0));
        subx_hat.set(1,x_hat.get(1));
        subx_hat.set(2,x_hat.get(2));
        subx_hat.set(3,x_hat.get(3));
    	// x_hat(1:4) = x_hat(1:4)/norm(x_hat(1:4));
        x_hat.set(0,x_hat.get(0)/Matlab.norm(subx_hat));
        x_hat.set(1,x_hat.get(1)/Matlab.norm(subx_hat));
        x_hat.set(2,x_hat.get(2)/Matlab.norm(subx_hat));
        x_hat.set(3,x_hat.get(3)/Matlab.norm(subx_hat));

    	e[0]=x_hat.get(0); e[1]=x_hat.get(1); e[2]=x_hat.get(2); e[3]=x_hat.get(3);
    	// Keeps the bias estimate in the fields; the next call reads it from x_hat again.
    	b_x=x_hat.get(4); b_y=x_hat.get(5); b_z=x_hat.get(6);


        // Converts the quaternion to roll, pitch and yaw; e = {1, 0, 0, 0} gives atan2(0, 1) = 0,
        // asin(0) = 0 and atan2(0, 1) = 0.
        roll = Math.atan2(2*(e[0]*e[1]+e[2]*e[3]),1-2*(Math.pow(e[1],2)+Math.pow(e[2],2)));
        pitch = Math.asin(2*(e[0]*e[2]-e[3]*e[1]));
        yaw = Math.atan2(2*(e[0]*e[3]+e[1]*e[2]),1-2*(Math.pow(e[2],2)+Math.pow(e[3],2)));

        // Saved only after the step, so that the next call measures dt from this row.
        prev_time = data[0];
        // Returns dt, then roll, pitch and yaw in degrees.
        return new double[]{dt,roll*radToDeg,pitch*radToDeg,yaw*radToDeg};
    }
    
    /**
     * Keeps index 0 as it is, multiplies indices 1-3 by radToDeg and narrows each value to float.
     */
    private float[] prepResultsToFloat(double[] _results){
    	float[] _tmp = new float[4];
    	_tmp[0] = (float)_results[0];
    	_tmp[1] = (float)(_results[1]*radToDeg);
    	_tmp[2] = (float)(_results[2]*radToDeg);
    	_tmp[3] = (float)(_results[3]*radToDeg);
    	return _tmp;
    }
    
    /**
     * Same conversion as prepResultsToFloat, but the values stay double.
     */
    private double[] prepResultsToDouble(double[] _results){
    	double[] _tmp = new double[4];
    	_tmp[0] = _results[0];
    	_tmp[1] = _results[1]*radToDeg;
    	_tmp[2] = _results[2]*radToDeg;
    	_tmp[3] = _results[3]*radToDeg;
    	return _tmp;
    }
}
